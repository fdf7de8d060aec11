/*
 * Validates 18-character ID numbers whose last character is a mod-11 check code, checks that a
 * name is written in CJK characters, and masks ID numbers for display. isValidIdCard checks the
 * length, confirms with isDigits that the first 17 characters are digits, and turns them into
 * numbers with toIntArray. It then weights them with weightedSum before looking up the expected
 * check character.
 */
package com.lorritor.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class IdCardUtil {

	private static int[] factors = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static String[] checkCodes = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
	

	public static boolean isValidIdCard(String idCard) {

		boolean bRet = true;
		
		// A null idCard throws NullPointerException here instead of returning false.
		if (idCard.length() != 18) {
			return false;
		}
		
		String strInt = idCard.substring(0, 17);
		String checkCode = idCard.substring(17, 18);

		if(bRet) {
			bRet = isDigits(strInt);
		}
		
		if(bRet) {
			char[] charArr = strInt.toCharArray();
			int values[] = toIntArray(charArr);
			int result = weightedSum(values);
			// The sum mod 11 indexes checkCodes; e.g. seventeen 1s weigh to 100, and 100 % 11 = 1,
			// so the ID must end in "0". equalsIgnoreCase also accepts a lowercase "x".
			String correctCheckCode = checkCodes[result % 11];
			
			bRet = checkCode.equalsIgnoreCase(correctCheckCode);
		}

		return bRet;
		
	}

	/*******************************************************************************
	 * @param strDigits
	 *            判断字符是否为数字串，空也不行
	 * @return 是就返回true 否则false
	 *******************************************************************************/
	public static boolean isDigits(String strDigits) {

		if (TextUtils.isEmpty(strDigits)) {
			return false;
		}
		
		// The pattern alone would also accept an empty string, which the check above already
		// rejects.
		return strDigits.matches("^[0-9]*$");
	}
	
	
	/**
	 * 加权求和
	 */
	public static int weightedSum(int[] values)
	{
		int result = 0;

		// A length other than 17 yields 0 rather than an error.
		if (factors.length != values.length) 
	    {
	        return result;
	    }

	    for (int i = 0; i < values.length; i++)
	    {
	        result += values[i] * factors[i];
	    }

	    return result;
	}
	


	/**
	 * 将char[]转换为int[]
	 * @throws NumberFormatException
	 */
	public static int[] toIntArray(char[] ca) throws NumberFormatException
	{

	    int[] result = new int[ca.length];

	    int index = 0;
	    for (char c : ca)
	    {
	        // Throws NumberFormatException on any non-digit character, which is why isValidIdCard
	        // runs isDigits first.
	        result[index++] = Integer.parseInt(String.valueOf(c));
	    }
	    return result;
	}

	/**
	 * 判断真实姓名是否为中文姓名
	 */
	public static boolean isChineseName(String realName) {

		if (TextUtils.isEmpty(realName)) {
			return false;
		}

		if (realName.trim().length() < 2) {
			return false;
		}

		Pattern pattern = Pattern
				.compile("^([\\u4e00-\\u9fa5\\u3400-\\u4db5]+(·[\\u4e00-\\u9fa5\\u3400-\\u4db5]+)*){2,}$");
		
		// The group must repeat at least twice, so a name needs two or more CJK characters,
		// optionally joined by middle dots. A trailing dot or surrounding spaces fail, because
		// only the length check trims.
		return pattern.matches(pattern.pattern(), realName);
	}
	
	/**
	 * 获取*号策略隐藏身份证号
	 */
	public static String maskId(String cardId) {
		
		if (TextUtils.isEmpty(cardId)) {
			return "";
		}
		
		//[前4位] + ************(12个*号) + [后2位]
		
		CharSequence prefix = cardId.subSequence(0, 4);
		// Needs at least 4 characters, or subSequence throws; the output is then always 18
		// characters, e.g. "123456789012345678" becomes "1234************78".
		String suffix = cardId.substring(cardId.length()-2);
		
		return prefix + "************" + suffix;
	}
}
