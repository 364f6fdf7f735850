/*
 * Serves the search box on a form by choosing whether the custom search control or the standard
 * search area is shown, filling the control with start-up data and dispatching its events.
 * afterBindData sets visibility and loads initial data only when the feature is enabled and the
 * control is shown. It then calls AisPrepareService.prepare. NLP and help searches open the
 * ais_search_result page in the main page, passing the action and arguments that page reads back.
 * Other actions run through SearchActionExecutor, and their results go back to the control.
 * Visibility is computed once per page and stored in the page cache.
 */
package kd.bos.ais.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.AisPrepareService;
import kd.bos.ais.core.AsrAuthorizer;
import kd.bos.ais.core.SearchActionExecutor;
import kd.bos.ais.core.UserInfoService;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.AsrInfoModel;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.ShowFormUtil;
import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 处理搜索控件的custom事件
 *
 */
public class NLPSearchingPlugin extends AbstractFormPlugin {
	
	private static Log log = LogFactory.getLog(NLPSearchingPlugin.class);

	private static final String NLP_CUSTOMER_CTRL = "nlp_searching_ctrl";
	
	@Override
	public void setView(IFormView formView) {
		super.setView(formView);
		// Marks the page cache with this key so that the presence of this plugin on the page can
		// be read from the cache. The value is written only if it is not already true.
		String hasKey = "has_nlp_searching_plugin";
	    String cached = this.getPageCache().get(hasKey);
	    if (!"true".equals(cached)) {
	    	this.getPageCache().put(hasKey, "true");
	    }
	}
	
	/**
	 * 设置搜索显示控件
	 */
	private void setSearchControlVisible() {
		boolean showNewSearchControl = this.isShowNewSearchCtrl();
		// Exactly one of the new control and the searchap area is visible at a time.
		this.getView().setVisible(showNewSearchControl, NLP_CUSTOMER_CTRL);
		this.getView().setVisible(!showNewSearchControl, "searchap");
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// One try covers all three steps, so a failure in visibility or initial data skips prepare
		// and is only logged.
		try {
			this.setSearchControlVisible();
			this.initSearchCtrlData();
			AisPrepareService.prepare();
		}catch(Exception ex) {
			log.warn("ais searcing plugin afterBindData error", ex);
		}
		
	}
	
	/**
	 * 给搜索框初始化数据
	 */
	private void initSearchCtrlData() {
		
		if(!DtsUtil.isEnable() || !this.isShowNewSearchCtrl()) {
			return;
		}
		CustomControl customcontrol = this.getSearchControl();
		if(customcontrol != null) {
			try {
				// The control receives four entries in this order: search types, speech
				// recognition authorization, user info and new portal support. All but user info
				// are tagged with an AreaEnum key in this class.
				List<SearchResponse> data = new ArrayList<>(2);
				data.add(this.getInitialSearchType());
				data.add(this.getAsrAuthInfo()); 
				data.add(this.getUserInfo());
				data.add(this.getNewPortal());
				customcontrol.setData(data);
			}catch(Exception ex) {
				String msg = CommonUtil.getStackTrace(ex);
				log.warn("搜索框初始化失败。"+msg);
				this.getView().showErrMessage(msg, "");
			}
		}
		
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		
		String key = e.getKey();
		String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        if (key.equals(NLP_CUSTOMER_CTRL)) {
           this.searchCustomEvent(eventName, eventArgs);
        }
	}
	
	/**
	 * 处理搜索控件事件
	 * @param eventName
	 * @param eventArgs
	 */
	private void searchCustomEvent(String eventName, String eventArgs){
		try {
			SearchActionEnum action = SearchActionEnum.fromNumber(eventName);
			if(action != null) {
				// NLP and help searches are not executed here but open the result page, whose
				// plugin runs them from the passed parameters.
				if(action == SearchActionEnum.NLP_SEARCH) {
					this.showSearchResultForm(this.getView(), eventArgs);
					return;
				}else if(action == SearchActionEnum.HELP_SEARCH) {
					this.showHelpSearchResultForm(this.getView(), eventArgs);
					return;
				}
				// Every other action runs in this page, and a null result sends nothing to the
				// control.
				Object resp = SearchActionExecutor.execute(this.getView(), this.getPageCache(), action, eventArgs);
				if(resp != null) {
					this.sendToSearchCtrl(resp);
				}
				return;
			}
		}catch(Exception ex) {
			String msg = CommonUtil.getStackTrace(ex);
			log.warn("智能搜索遇到问题："+msg);
			this.getView().showErrMessage(ResManager.loadKDString("搜索遇到问题", "NLPSearchingPlugin_0", Constant.PROJECT_NAME), msg);
		}
		// Logged when the event name matched no action or when handling it threw.
		log.info(String.format("未定义的搜索事件：%s", eventName));
	}
	
	/**
	 * 展示纯搜索结果页
	 * @param formView
	 * @param args
	 */
	private void showSearchResultForm(IFormView formView, String args){
		Map<String, Object> customMap = new HashMap<>();
		customMap.put("searchAction", SearchActionEnum.NLP_SEARCH.getNumber());
		customMap.put("args", args);
		ShowFormUtil.openFormInMainPage(formView,"ais_search_result",customMap);
	}
	
	/**
	 * 展示纯搜索帮助页
	 * @param formView
	 * @param args
	 */
	private void showHelpSearchResultForm(IFormView formView, String args){
		Map<String, Object> customMap = new HashMap<>();
		customMap.put("searchAction", SearchActionEnum.HELP_SEARCH.getNumber());
		customMap.put("args", args);
		ShowFormUtil.openFormInMainPage(formView,"ais_search_result",customMap);
	}
	
	/**
	 * 获取搜索控件
	 * @return
	 */
	private CustomControl getSearchControl() {
		return this.getControl(NLP_CUSTOMER_CTRL);
	}
	
	/**
	 * 获取推荐的业务对象
	 * @return
	 */
    private SearchResponse getInitialSearchType() {
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.SearchType.name());
        resp.setData(SearchTypeManager.get().getInitialSearchType());
        return resp;
    }
    
    /**
     * 获取语音识别授权信息
     * @return
     */
    private SearchResponse getAsrAuthInfo() {
    	AsrInfoModel info;
        try {
            info = AsrAuthorizer.get().getAuthInfo();
        } catch (Exception e) {
            log.warn("生成语音识别授权信息遇到问题："+e.getMessage(), e);
            info = new AsrInfoModel();
        }
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.Asr.name());
        resp.setData(info);
        return resp;
    }
    
    /**
     * 获取用户信息
     * @return
     */
    private SearchResponse getUserInfo() {
    	return UserInfoService.get().getUserInfo();
    }
    
    /**
     * 获取是否支持新门户
     * @return
     */
    private SearchResponse getNewPortal() {
    	SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.NewPortal.name());
        // Defaults to false and stays false if the parameter lookup throws.
        boolean newPortal = false;
        try {
			long start = System.currentTimeMillis();
			newPortal = ParameterService.isSupportNewPortal();
			log.info(String.format("ais--call isSupportNewPortal takes %s ms",
					(System.currentTimeMillis() - start)));
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
        resp.setData(newPortal);
        return resp;
    }
    
    private void sendToSearchCtrl(Object resp){
    	CustomControl ctrl = getSearchControl();
    	this.sendToCtrl(ctrl, resp);
    }
    
    private void sendToCtrl(CustomControl ctrl, Object resp){
	    if (ctrl != null) {
	    	ctrl.setData(resp);
	    }
    }
    
    private boolean isShowNewSearchCtrl() {
    	boolean showNewSearchControl = false;
    	String cacheKey = "ais_SearchControlVisible";
    	String visible = this.getPageCache().get(cacheKey);
    	// The first call on a page computes visibility and caches "true" or "false", and later
    	// calls read the cache. The control is shown only for zh_CN, when the control exists and
    	// DtsUtil is enabled. For example, en_US caches "false" and the standard search area is
    	// shown.
    	if(StringUtils.isEmpty(visible)) {
    		try {
    			Lang lang = RequestContext.get().getLang();
    			showNewSearchControl = Lang.zh_CN.equals(lang);
				if(this.getSearchControl() == null) {
					showNewSearchControl = false;
				}else if(!DtsUtil.isEnable()){
					showNewSearchControl = false;
				}

			} catch (Exception ex) {
				log.warn("init search control error!", ex);
				showNewSearchControl = false;
			}
    		this.getPageCache().put(cacheKey, String.valueOf(showNewSearchControl));
    	}else {
    		showNewSearchControl = "true".equals(visible);
    	}
    	return showNewSearchControl;
    }
}
