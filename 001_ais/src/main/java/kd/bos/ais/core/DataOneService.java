/*
 * Sends a list of message objects as one JSON array to the URL in the ais.dataone.url system
 * property, through a single shared instance. IO failures reach the caller.
 */
package kd.bos.ais.core;

import java.io.IOException;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.util.AisUtil;

public class DataOneService {

    private static class Holder {
        private static DataOneService instance = new DataOneService();
    }

    public static DataOneService get() {
        return Holder.instance;
    }

    public void postData(List<DataOneMessageVO> msgVOList) throws IOException {
        AisUtil.postJson(System.getProperty("ais.dataone.url"), JSON.toJSONString(msgVOList));
    }
}
