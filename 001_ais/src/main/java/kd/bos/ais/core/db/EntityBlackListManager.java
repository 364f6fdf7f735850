/*
 * Provides a fixed list of seven entity numbers: this module's config entities and several
 * platform metadata entities. Because Arrays.asList returns a fixed-size list, add and remove
 * throw.
 */
package kd.bos.ais.core.db;

import java.util.Arrays;
import java.util.List;

public class EntityBlackListManager {

    private static final List<String> BLACK_LIST = Arrays.asList("ais_entity_cfg", "ais_entity_cfg_ref",
            "ais_entity_relation", "data_sync_config", "bos_entityobject", "bos_devportal_bizapp", "bos_devportal_bizcloud");

    public static List<String> getEntityBlackList() {
        return BLACK_LIST;
    }
}
