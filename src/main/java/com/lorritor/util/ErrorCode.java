/*
 * Six-digit result codes shared between the service and SDK callers. They are held as strings, so
 * compare them with equals rather than ==. The leading digit sorts them into groups: 1 system, 2
 * partner, 3 message authorization, 4 return address and partner service, 5 process, 6 query
 * authorization, 7 video, and 9 external and SDK-side errors.
 */
package com.lorritor.util;

public final class ErrorCode {
	public static final String SUCCESS = "000000";
	//系统异常
    public static final String ERROR_SDK_AUTH = "100001";//最新sdk认证不通过
    public static final String ERROR_PARTNER_PARAM = "100002";//业务方参数缺失
    public static final String ERROR_PARTNER_NOT_EXIST = "100003";//业务方不存在
    public static final String ERROR_PARTNER_STATUS = "100004";//业务方状态无效
    public static final String ERROR_PARTNER_MD5 = "100005";//业务方MD5校验不通过
    
    //业务方异常
    public static final String ERROR_PARTNER_KEY = "200001";//业务方参数不满足
    public static final String ERROR_IMAGE_UPLOAD = "200002";//业务方提交图片有误
    public static final String ERROR_MANUAL = "200003";//业务方仅可提供人工审核此状态不支持
    public static final String ERROR_PARTNER_STOP = "200004";//商家停用
    public static final String ERROR_PARTNER_AUTHORITY = "200005";//非法授权访问
    
    //消息授权异常
    public static final String ERROR_CACHE_TOKEN = "300001";//获取不到缓存消息授权信息
    public static final String ERROR_TOKEN_OVERTIME = "300002";//消息授权验证超时
    public static final String ERROR_TOKEN = "300003";//消息授权验证不通过
    public static final String ERROR_GET_TOKEN = "300004";//消息授权获取不到用户查询令牌
    
    //生成返回地址异常
    public static final String ERROR_BUILD_RETURN = "400001";//生成返回地址失败
    
    //业务方服务异常
    public static final String ERROR_PARTNER_SERVICE_OVERTIME = "410001";//业务方服务超时,无服务登陆
    /**
     * Partner-service codes share the 41 prefix, which keeps them apart from the 400001
     * return-address code.
     */
    public static final String ERROR_IDCARD_BACK_RECOGNITION = "410003";//身份证背面识别异常
    public static final String ERROR_IDCARD_FRONT_RECOGNITION = "410004";//身份证前面识别异常
    public static final String ERROR_IDCARD_RECOGNITION = "410005";//身份证识别异常
    
    //流程异常
    public static final String ERROR_PROCESS_PRE = "500001";//流程前置异常
    public static final String ERROR_PROCESS = "500002";//流程异常
    public static final String ERROR_SUPER_AUTH = "500003";//该用户已被公安认证,无需再次认证
    public static final String ERROR_ALREADY_IN_MANUAL = "500004";//客户提交已在人审,请耐心等待
    public static final String ERROR_NEVER_AUTH = "500005";//客户从未认证过
    public static final String ERROR_GET_USER_INFO = "500006";//获取用户信息失败
    public static final String ERROR_CHECK_HAS_BEEN = "500008";//核身已被核过
    public static final String ERROR_MAX_AUTH_COUNT = "500009";//用户认证次数超限（或身份认证次数超限）
    public static final String ERROR_MAX_TRANS_COUNT = "500010";//用户交易认证次数超限
    /**
     * The 501 codes carry on the process group for links, orders and locking, so a check on the
     * leading digit alone also treats them as process errors.
     */
    public static final String ERROR_GENERATE_AUTH_KEY = "501009";//生成用户链接异常
    public static final String ERROR_ORDER_HAS_BEEN = "501010";//OID订单已存在
    public static final String ERROR_LOCK_FAIL = "501011";//加锁失败
    public static final String ERROR_ORDER_HAS_DEAL = "501012";//OID订单已处理
    public static final String ERROR_OID_ORDER_NONE = "501013";//OID订单不存在
    
	/**
	 * Belongs to the 5 process group by value, though it is listed after the 501 codes.
	 */
	public static final String NO_GRID_PHOTO = "500016";//没有宫格照

    
    
    //授权码异常
	public static final String ERROR_CHECK_OPER_NONE = "600001";//查询流水号不存在
    public static final String ERROR_CHECK_PASSPORD_ERROR = "600002";//查询流水号与密钥不匹配
    public static final String ERROR_CHECK_ORDER_ERROR = "600003";//订单超过查询时间
    public static final String ERROR_CHECK_STAT_ERROR = "600005";//订单状态非成功
	public static final String ERROR_CHECK_LOGIN_ERROR = "600006";//渠道登录异常
	
	public static final String ERROR_TRADER_DATA_ERROR = "600007";//流水号不存在
	
	//视频异常
	public static final String ERROR_FILE_DEAL_FALL = "700001";//文件处理失败
	public static final String ERROR_TRANS_IP_ERROR = "700002";//获取不到IP
	public static final String ERROR_FILE_NOT_EXIST = "700003";//文件不存在
	public static final String ERROR_VIDEO_FACE_FAIL = "700004";//视频比对失败
	public static final String ERROR_FILE_URL_VALID = "700005";//文件地址校验失败
	
	//外部异常
    public static final String ERROR_UNKNOWN = "999999";//未知系统
    public static final String ERROR_USER_CANCEL = "900001";//用户主动取消认证
    /**
     * Has the same description as ERROR_NET_TIME_OUT but a different value, so code that handles
     * timeouts has to check both.
     */
    public static final String ERROR_CONNECT_TIMEOUT = "900002";//网络超时
    public static final String ERROR_ORDER_NULL = "900003";//订单编号为空
    public static final String ERROR_NAME_ILLEGAL = "900004";//姓名不合法
    public static final String ERROR_ID_ILLEGAL = "900005";//身份证号不合法
    public static final String ERROR_PARAM_INVALID = "900006";//参数不合法
    public static final String ERROR_SYSTEM_EXCEPTION = "900007";//系统异常
    public static final String ERROR_AUTHORITY_FAILD = "900011";//消息授权异常
    
    // 视频SDK错误码
    public static final String ERROR_LIVE_TIME_OUT = "900012";//上传接口超时
    public static final String ERROR_LIVE_FACE_OUT = "900013";//未检测到脸
    public static final String ERROR_LIVE_OVER_TIMES = "900014";//视频上传次数超限
    public static final String ERROR_PACKAGE_SESSION_NULL = "900015";//上传包内session为空
    public static final String ERROR_BASE64 = "900016";//base64为空
	public static final String ERROR_OCR_TOME_OUT = "900017";//OCR识别超时
    public static final String ERROR_NET_TIME_OUT = "900018";//网络超时
}
