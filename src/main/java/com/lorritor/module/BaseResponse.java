/*
 * Wraps a server reply: the result code, message and two order ids, read from JSON or set from a
 * code and message, with the JSON text kept for toJson and toString. The string constants are
 * complete JSON error replies that the parsing constructor or createResponse turns into objects.
 * Subclasses declare extra public fields that this class does not fill.
 */
package com.lorritor.module;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应的Bean 所有请求的Response都要继承它
 */
public class BaseResponse implements Serializable {


	/**
	 * SDK异常码错误信息
	 */
	// 用户取消
	public static final String USER_CANCEL = "{\"ret_code\":\"900001\",\"ret_msg\":\"用户取消验证!\"}";

	// 服务器连接失败
	public static final String CONNECT_TIMEOUT = "{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}";

	// 订单不能为空
	public static final String ORDER_NULL = "{\"ret_code\":\"900003\",\"ret_msg\":\"订单号为空，需要先进行OCR\"}";

	// 姓名不合法
	public static final String NAME_ILLEGAL = "{\"ret_code\":\"900004\",\"ret_msg\":\"您提供的姓名不符合规范，请重新传入\"}";

	// 身份证不合法
	public static final String ID_ILLEGAL = "{\"ret_code\":\"900005\",\"ret_msg\":\"您提供的身份证不符合规范，请重新传入\"}";

	// 参数非法
	public static final String PARAM_INVALID = "{\"ret_code\":\"900006\",\"ret_msg\":\"商户请求参数校验错误[%s]\"}";

	// 系统异常
	public static final String SYSTEM_EXCEPTION = "{\"ret_code\":\"900007\",\"ret_msg\":\"接口异常，请联系客服\"}";

	// 相机权限获取失败
	public static final String AUTHORITY_FAILD = "{\"ret_code\":\"900011\",\"ret_msg\":\"获取相机权限失败\"}";

	// 活体检测超时
	public static final String LIVE_TIME_OUT = "{\"ret_code\":\"900012\",\"ret_msg\":\"人脸检测超时，请重新操作\"}";

	public static final String LIVE_FACE_OUT = "{\"ret_code\":\"900013\",\"ret_msg\":\"检测不到人脸，请重新操作\"}";

	public static final String LIVE_OVER_TIMES = "{\"ret_code\":\"900014\",\"ret_msg\":\"人脸检测频繁失败，请重新操作\"}";

	public static final String NO_GRID_PHOTO = "{\"ret_code\":\"F\",\"ret_code\":\"500016\",\"ret_msg\":\"姓名和身份证号码一致，但查询不到头像照片\"}";

	// OCR 重试次数用完
	public static final String OCR_TIME_OUT = "{\"ret_code\":\"900017\",\"ret_msg\":\"重试次数超限,请确认后再试\n\"}";

	// 网络不通
	public static final String NET_TIME_OUT = "{\"ret_code\":\"900018\",\"ret_msg\":\"网络不通畅,请稍后再试\n\"}";

	//读取响应超时
	public static final String ERROR_SOCKET_TIMEOUT_EXCEPTION="读取响应超时";

	//packageSessionId为空
	public static final String ERROR_PACKAGE_SESSION_NULL="{\"ret_code\":\"900015\",\"ret_msg\":\"packageSessionId不能为空!\"}";

	//base64格式错误
	public static final String ERROR_BASE64="{\"ret_code\":\"900016\",\"ret_msg\":\"base64格式错误！\"}";


	/**
	 * Public and read by isSuccess; only "000000" counts as success.
	 */
	public String ret_code;

	private String ret_msg;

	/**
	 * Text returned by toJson: the input on a good parse, otherwise SYSTEM_EXCEPTION.
	 */
	private String jsonString;

	private String partner_order_id;
	private String idsafe_order_id;
	public String package_session_id;

	public BaseResponse() {
		
	}
	
	public BaseResponse(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// optString turns missing keys into empty strings, so these fields are non-null after
			// a parse.
			this.ret_code = jsonObj.optString("ret_code", "");
			this.ret_msg = jsonObj.optString("ret_msg", "");
			this.partner_order_id = jsonObj.optString("partner_order_id", "");
			this.idsafe_order_id = jsonObj.optString("idsafe_order_id", "");
			jsonString = json;
		} catch (Exception e) {
			// Any parse exception, such as for the text "abc", yields code 900007, so isSuccess is
			// false.
			jsonString = SYSTEM_EXCEPTION;
			ret_code = "900007";
			ret_msg = "接口异常，请联系客服";
		}
	}

	/**
	 * Leaves both order ids null, unlike the parsing constructor's empty-string defaults.
	 */
	public BaseResponse(String return_code, String return_msg) {
		this.ret_code = return_code;
		this.ret_msg = return_msg;
		try {
			jsonString = new JSONObject().put("ret_code", return_code)
					.put("ret_msg", return_msg).toString();
		} catch (JSONException e) {
			// On failure jsonString is set empty, while ret_code and ret_msg keep the given
			// values.
			e.printStackTrace();
			jsonString = "";
		}
	}
	
	/**
	 * The second argument fills the %s: PARAM_INVALID with "id_no" gives code 900006 and a message
	 * ending "[id_no]"; templates without %s pass through unchanged.
	 */
	public static BaseResponse createResponse(String message, String code){
		String formatMsg = String.format(message,code);
		return new BaseResponse(formatMsg);
	}	

	public boolean isSuccess() {
		// Calls equals on the literal, so a null ret_code gives false.
		return "000000".equals(ret_code);
	}

	public String toJson() {
		return jsonString;
	}

	public String getRet_msg() {
		return ret_msg;
	}

	public String getRet_code() {
		return ret_code;
	}

	public String getPartnerOrderId() {
		return partner_order_id;
	}

	public String getIdsafeOrderId() {
		return idsafe_order_id;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
