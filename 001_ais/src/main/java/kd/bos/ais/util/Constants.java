/*
 * Collects constants shared by the search module: control keys for the search input and the
 * result, configuration keys for reaching the AI search server, and error codes for failed service
 * calls. Both ErrorCode fields are built once when the class initialises, and their messages load
 * through ResManager under resource ids in "bos-ais-core". The remaining codes are plain strings.
 */
package kd.bos.ais.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 常量定义
 *
 */
public class Constants {
    /**
     * 搜索输入框控件标识
     */
    public static final String KEY_SEARCH_INPUT_CTRL = "nlp_searching_ctrl";

    /**
     * 搜索结果(model数据)
     */
    public static final String KEY_SEARCH_RESULT_CTRL = "nlp_search_result_ctrl";


    /**
     * ai智能搜索配置键
     */
    public static final String SERVER_IP = "ip";
    /**
     * Together with SERVER_IP, these are lookup keys for the server's port, HTTP port, login name,
     * password and index name, not the values themselves.
     */
    public static final String SERVER_PORT = "port";
    public static final String SERVER_HTTP_PORT = "httpport";
    public static final String SERVER_USERNAME = "username";
    public static final String SERVER_PW = "password";
    public static final String SERVER_INDEX = "index";
    /**
     * 搜索结果数据类型
     */
    public static final String SERVER_DATA_TYPE = "data_type";

    /**
     * 请求超时
     */
    public static final ErrorCode IO_ERROR = new ErrorCode("bos.ais.core.io.err", ResManager.loadKDString("请求服务超时", "RequestTIMEOUT", "bos-ais-core"));

    /**
     * 签名错误
     */
    public static final ErrorCode SIGN_ERROR = new ErrorCode("bos.ais.core.sign.err", ResManager.loadKDString("签名出错", "SignError", "bos-ais-core"));

    /**
     * 调用NLU语义理解算法服务失败
     */
    public static final String NLU_ERR_CODE = "bos.ais.core.nlu.err";
    /**
     * 调用NLP语义转SQL算法服务失败
     */
    public static final String NLP_PARSE_ERROR_CODE = "data.nlp.nl2sql.parse";

    /**
     * 调用kd-app-cloud接口服务异常
     */
    public static final String KD_APP_CLOUD_ERR_CODE = "bos.ais.core.appcloud.err";

    /**
     * 调用服务器错误
     */
    public static final String SERVER_ERR_CODE = "bos.ais.core.server.err";

}
