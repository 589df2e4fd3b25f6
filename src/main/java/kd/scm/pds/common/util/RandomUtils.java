/*
 * Random helpers built on SecureRandom, creating a fresh generator per call unless one is passed
 * in. They sample a fixed-size subset of a set with a partial Fisher–Yates shuffle. They also draw
 * numeric codes of a fixed digit count that are not yet in a caller-supplied set.
 */
package kd.scm.pds.common.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 随机数工具类
 */
@SdkPublic
public class RandomUtils {
	/**
	 * 获取随机数发生器
	 */
	public static SecureRandom getRandom(){
		return new SecureRandom();
	}
	
	/**
	 * 获取[0,max)的整数
	 */
	public static int getRandomInt(int max, SecureRandom random){
		return random.nextInt(max);
	}
	
	/**
	 * 获取[0,max)的整数
	 */
	public static int getRandomInt(int max){
		return getRandomInt(max, getRandom());
	}
	
	/**
	 * 随机获取源集合中的一个元素
	 */
	private static <E> E getRandomElement(Set<E> set, SecureRandom random) {
		// An empty set makes nextInt(0) throw IllegalArgumentException.
		int rn = getRandomInt(set.size(), random);
	    int i=0;
	    for(E e : set) {
	        if (i == rn)
	            return e;
	        i++;
	    }
	    return null;
	}
	
	/**
	 * 随机获去源集合中的指定数量元素的子集
	 * @param set 源集合
	 * @param count 子集数量
	 */
	public static <E> Set<E> getRandomElement(Set<E> set, int count){
		if(count == 0){//count为0时，返回源集合
			// Returns the caller's set itself, not a copy, here and when count covers the whole
			// set.
			return set;
		}
		if(set.size() <= count){//源集合数量小于等于count时，返回源集合
			return set;
		}
		List<E> list = new ArrayList<>(set);//复制源集合
		SecureRandom random = getRandom();
		int n = list.size();
		for(int i=0; i<count; i++) {//将前count个元素替换为从后面随机取的元素
			// Slot i receives a random element from positions i..n-1, so the first count slots
			// form a uniform sample without repeats.
			int j = i + random.nextInt(n-i);
            if (i != j) {
            	E tmp = list.get(i);
                list.set(i, list.get(j));
                list.set(j, tmp);
            }
		}
		Set<E> newSet = new HashSet<>(Double.valueOf(count/0.75F).intValue()+1);
		for(int i=0; i<count; i++) {//按照count取前count个元素
			newSet.add(list.get(i));
		}
		
		return newSet;
	}
	
	
	/**
	 * 生成随机码,默认6位,分组下的随机码唯一
	 * @param codeLength
	 * @param existCodeSet
	 */
	public static String generateRandomCode(int codeLength, Set<String> existCodeSet){
		if(codeLength<=0){// 默认6位
			codeLength = 6;
		}
		//根据位数
		StringBuilder sb = new StringBuilder().append('1');// 字符串拼接
		for(int i=0; i < codeLength-1; i++) {
			sb.append('0');
		}
		int min = Integer.parseInt(sb.toString());
		// For codeLength 6, min is 100000 and max is 1000000. A length of 10 or more overflows
		// int, and parseInt throws NumberFormatException.
		int max = Integer.parseInt(sb.append('0').toString());
		
		String newCode = "";
		SecureRandom random = getRandom();
		// The bound works out to max+1, so draws span 0..max. Rejecting wrong lengths leaves
		// 100000..999999 for six digits. add both checks uniqueness and records the accepted code
		// in the caller's set.
		do{
			newCode = String.valueOf(getRandomInt(max-min+min+1, random));
		}while(newCode.length()!=codeLength || !existCodeSet.add(newCode));//随机码码不满足条件时，重新生成
		
		return newCode;
	}
}
