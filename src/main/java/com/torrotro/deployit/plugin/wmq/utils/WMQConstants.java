package com.torrotro.deployit.plugin.wmq.utils;

/**
 * This Interface consist of various string constants which specify the
 * Constants required for Plugin developement
 *
 *
 */
public interface WMQConstants {

	/**
	 * The two values differ in case ("As" vs "AS"); keep each spelling exactly as written.
	 */
	public static final String SUB_ASPUBLISHED = "AsPublished";
	public static final String SUB_AS_QUEUE_DEFINED = "ASQueueDefined";

	/**
	 * Digits zero to nine spelled as capitalised English words.
	 */
	public static final String WMQ_ZERO = "Zero";
	public static final String WMQ_ONE = "One";
	public static final String WMQ_TWO = "Two";
	public static final String WMQ_THREE = "Three";
	public static final String WMQ_FOUR = "Four";
	public static final String WMQ_FIVE = "Five";
	public static final String WMQ_SIX = "Six";
	public static final String WMQ_SEVEN = "Seven";
	public static final String WMQ_EIGHT = "Eight";
	public static final String WMQ_NINE = "Nine";
	
	/** Maximum Integer value supported by WebSphere MQ */
	public static final int INTEGER_MAX_VALUE_SUPPORTED = 268435455;
}
