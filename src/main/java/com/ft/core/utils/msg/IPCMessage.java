/*
 * Copies what, arg1, arg2 and obj between an Android Message and a Serializable holder, so the
 * contents can be serialized and rebuilt as a pooled Message.
 */
package com.ft.core.utils.msg;

import android.os.Message;

import java.io.Serializable;

public final  class IPCMessage implements Serializable {
	private int what ;
	private int arg1 ;
	private int arg2 ;
	private Serializable obj ;
	
	public static IPCMessage get(Message msg){
		IPCMessage m = new IPCMessage();
		// Throws ClassCastException if obj is not Serializable; a null obj passes.
		m.obj = (Serializable)msg.obj;
		m.arg1 = msg.arg1;
		m.arg2 = msg.arg2;
		m.what = msg.what;
		return m ;
	}
	
	public static Message getMessge(IPCMessage pMsg){
		Message msg = Message.obtain();
		msg.what = pMsg.what ;
		msg.arg1 = pMsg.arg1 ;
		msg.arg2 = pMsg.arg2 ;
		msg.obj = pMsg.obj ;
		return msg ;
	}
}
