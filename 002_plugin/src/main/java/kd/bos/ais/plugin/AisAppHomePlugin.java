/*
 * Form plugin for the app home page: after data binding it opens the entity configuration list
 * ais_entity_cfg of app ais inside the current view.
 */
package kd.bos.ais.plugin;

import java.util.EventObject;

import kd.bos.ais.util.ShowFormUtil;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 智能检索集成平台-插件
 */
public class AisAppHomePlugin extends AbstractFormPlugin {
    
    private static final String APP_ID = "ais";
	
	/**
	 * 实体配置（基础资料）标识
	 */
	private static final String ENTITY_NUMBER = "ais_entity_cfg";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 默认显示实体配置单据列表
		ShowFormUtil.showForm(APP_ID, ENTITY_NUMBER, this.getView());
	}
}
