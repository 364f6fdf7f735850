/*
 * Form plugin that adds nothing beyond the parent's afterBindData handling.
 */
package kd.bos.ais.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EsAppDataUpdatePlugin extends AbstractFormPlugin {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}
	
}
