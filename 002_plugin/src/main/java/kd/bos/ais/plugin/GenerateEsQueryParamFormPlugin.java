/*
 * Builds and displays the Elasticsearch query the searcher would send for a chosen entity and
 * input text. propertyChanged shows the selected entity's number as the caption of the entity
 * field. A click on fast or full tokenizes the input and wraps the entity's search type in a
 * one-element list. It then asks BillFormSearcher for fast or full query parameters, turns them
 * into a search source, and writes its JSON into query_result.
 */
package kd.bos.ais.plugin;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.ais.core.WordTokenizer;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 生成ESQuery参数
 */
public class GenerateEsQueryParamFormPlugin extends AbstractFormPlugin {
	private static Log log = LogFactory.getLog(GenerateEsQueryParamFormPlugin.class);

	private static final String KEY_ENTITY = "entity";
	
	private static final String KEY_INPUT = "input";
	
	private static final String BTN_FAST = "fast";
	
	private static final String BTN_FULL = "full";
	
	private static final String KEY_QUERY_RESULT = "query_result";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button fast = this.getView().getControl(BTN_FAST);
		fast.addClickListener(this);
		Button full = this.getView().getControl(BTN_FULL);
		full.addClickListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs propertychangedargs) {
		String propertyName = propertychangedargs.getProperty().getName();
		if(KEY_ENTITY.equals(propertyName)) {
			String entityNumber = getSynEntityNumber();
			BasedataEdit edit = this.getControl(KEY_ENTITY);
			edit.setCaption(new LocaleString(entityNumber));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		if(StringUtils.equals(source.getKey(), BTN_FAST)||StringUtils.equals(source.getKey(), BTN_FULL)) {
			String entityNumber = getSynEntityNumber();
			String text = (String)this.getModel().getValue(KEY_INPUT);
			CodeEdit resultEdit = this.getView().getControl(KEY_QUERY_RESULT);
			// True for the fast button, false for full. The preceding check already limits the key
			// to these two.
			boolean fastOrFull = StringUtils.equals(source.getKey(), BTN_FAST);
			resultEdit.setText(SerializationUtils.toJsonString(getEsQueryParam(entityNumber,text,fastOrFull)));
		}
	}
	
	private Object getEsQueryParam(String entityNumber,String text,boolean fastOrFull) {
		String[] keywords = WordTokenizer.get().tokenize(text, this.getPageCache());
		List<BillForm> billForms = Collections.singletonList(SearchTypeManager.get().fromNumber(entityNumber));
		List<ESQueryParam> params;
		if(fastOrFull) {
			params = BillFormSearcher.get().getFastResultQueryParam(billForms,keywords);//返回快搜参数列表
		}else {
			params = BillFormSearcher.get().getFullResultQueryParam(billForms,keywords);//返回全搜参数列表
		}
		SearchSourceBuilder bd = BillFormSearcher.get().createBuilder(params);
		// The builder's JSON text is parsed into an object so that the later serialization embeds
		// it as a JSON structure rather than as one quoted string.
		return JSON.parseObject(bd.toString());
	}
	
	private String getSynEntityNumber() {
		IDataModel model = this.getModel();
		Object entity = model.getValue(KEY_ENTITY);
		// With no entity selected this logs a warning and returns null, and callers pass that null
		// entity number on.
		if(entity==null) {
			log.warn("entityis null");
			return null;
		}
		DynamicObject baseData = (DynamicObject)entity;
		// The selected base data refers to another record under entitynumber, whose number field
		// is the entity number used for searching.
		DynamicObject entityDm = baseData.getDynamicObject("entitynumber");
		return entityDm.getString("number");
	}
	
}
