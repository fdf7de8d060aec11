package com.lorritor.module;

/**认证类接口实体类**/
public class SimpleIDBean extends BaseBean{
    // 姓名
    public String id_name;
    // 身份证号
    public String id_no;
    //反验结果回调后台
    public String url_notify;
}
