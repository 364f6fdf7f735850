/*
 * Drives the search result page. When the page opens, initArgs reads the args and searchAction
 * parameters passed by the opener and runs that action. Later events from the
 * nlp_search_result_ctrl control run the action named by the event. NLP searches are handed to
 * AsyncSearcher as a task, while other actions execute at once and their non-null results are set
 * on the control.
 */
package kd.bos.ais.plugin;

import java.util.EventObject;
import java.util.function.Supplier;

import kd.bos.ais.core.AsyncSearcher;
import kd.bos.ais.core.SearchActionExecutor;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能检索结果页面
 *
 */
public class NLPSearchResultPlugin extends AbstractFormPlugin {
	
	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(NLPSearchResultPlugin.class);
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		this.initArgs();
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        if (key.equals("nlp_search_result_ctrl")) {
			try {
				SearchActionEnum action = SearchActionEnum.fromNumber(eventName);
				if(action != null) {
					this.doAction(action, eventArgs);
					return;
				}
			}catch(Exception ex) {
				String msg = CommonUtil.getStackTrace(ex);
				log.warn("智能搜索遇到问题："+msg);
				this.getView().showErrMessage(ResManager.loadKDString("智能搜索遇到问题", "NLPSearchResultPlugin_0", Constant.PROJECT_NAME), msg);
		    }
			// Reached whenever no action was dispatched, either because the event name matched no
			// action or because dispatching threw.
			log.info(String.format("未定义的搜索事件：%s", eventName));
        }
		
	}
	
	private void initArgs(){
		long start = System.currentTimeMillis();
		FormShowParameter param = this.getView().getFormShowParameter();
		String args = (String)param.getCustomParam("args");
		// Without args no action runs, even if searchAction is set.
		if(args == null)return;
		String searchAction = (String)param.getCustomParam("searchAction");
		this.doAction(SearchActionEnum.fromNumber(searchAction), args);
		log.info("SearchResult init 耗时：(ms) " + (System.currentTimeMillis() - start));
	}
	
	private void doAction(SearchActionEnum action, String eventArgs) {
		// A null action, such as initArgs gets when fromNumber yields null, becomes NLP_SEARCH.
		if(action == null)action = SearchActionEnum.NLP_SEARCH;
		if (action == SearchActionEnum.NLP_SEARCH) {
			this.asyncSearch(action, eventArgs);
		}else {
        	Object resp = SearchActionExecutor.execute(this.getView(), this.getPageCache(), action, eventArgs);
            this.sendResult(resp);
		}
	}
	
	private void asyncSearch(SearchActionEnum action, String eventArgs){
		long start = System.currentTimeMillis();
		// The task times only the execution itself. The outer timer covers handing the task to
		// AsyncSearcher, which also receives the view and page cache.
		Supplier<Object> task = () -> {
			long searchStart = System.currentTimeMillis();
        	Object result = SearchActionExecutor.execute(this.getView(), this.getPageCache(), action, eventArgs);
        	log.info("asyncSearch execute，耗时：(ms) " + (System.currentTimeMillis() - searchStart));
        	return result;
		};

		AsyncSearcher.get().search(this.getView(), this.getPageCache(), task);
        log.info("asyncSearch，耗时：(ms) " + (System.currentTimeMillis() - start));
	}
	
	private CustomControl getNLPControl() {
		return this.getView().getControl("nlp_search_result_ctrl");
	}
	
	private void sendResult(Object resp){
		CustomControl control = getNLPControl();
	    // A null response leaves the control's data unchanged.
	    if (resp != null) {
	    	control.setData(resp);
	    }
	}
}
