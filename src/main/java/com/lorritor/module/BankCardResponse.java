/*
 * Reply that adds the bank card number, card type, bank name and code, and order info.
 */
package com.lorritor.module;

public class BankCardResponse extends BaseResponse {
	public String no_bankcard;
	public String type_bankcard;
	public String name_bank;
	public String code_bank;
	public String info_order;
	public String transcode;
}
