/*
 * Bridges Android broadcasts to a CallBackHandler keyed by an enum. registerCallbacks builds one
 * IntentFilter with an action for every constant of the enum, using either class-qualified or
 * short names, and registers this receiver with the stored context. onReceive maps the incoming
 * action back to a constant and passes it, with the intent extras, to the handler.
 * unRegisterCallbacks unregisters only while a handler is set, so it has an effect only after
 * registerCallbacks.
 */
package com.bralador.android.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bralador.android.tool.Parse;

public class IntentReceiver<E extends Enum> extends BroadcastReceiver	{
	private CallBackHandler<E> callbackHandler;
	/**
	 * Kept across calls by addIntentFilter, so a second registerCallbacks adds its actions to the
	 * same filter.
	 */
	private IntentFilter intentFilter;
	private Class<E> serviceEnumClass;
	private Context context;
	/**
	 * True exactly when full names were registered. It also selects the not-exported registration
	 * on Android 13 and later.
	 */
	private boolean appActionsOnly = false;

	public IntentReceiver( Context context, Class<E> serviceEnumClass) {
		this.context = context;
		this.serviceEnumClass = serviceEnumClass;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (callbackHandler != null){
			Log.d("VMS", "onReceive: " + intent.getAction());
			Bundle data = intent.getExtras();
			// Only an action equal to a constant's name, full or short as registered, maps to an
			// event. Other actions are ignored.
			E event = getEnumElement(intent.getAction());
			if (event != null) callbackHandler.handleCallBack(event, data);
		}
	}
	public static Intent buildBroadcastIntent (Enum elementName) {
		// The action is the enum class's binary name, a dot and the constant name, which matches a
		// receiver registered with full names.
		return new Intent(Parse.getEnumElementFullname(elementName));
	}

	private E getEnumElement(String action) {
		E[] result = serviceEnumClass.getEnumConstants();
		for(E e : result){
			// appActionsOnly is set exactly when the full names were registered.
			if (Parse.getEnumElementName(e, appActionsOnly).equals(action)) return e;
		}
		return null;
	}

	private IntentFilter addIntentFilter(IntentFilter intentFilter, Enum elementName, boolean useShortName) {
		if (intentFilter == null) intentFilter = this.intentFilter;
		boolean fullName = !useShortName;
		// Short names turn each "__" into "."; full names are prefixed with the class name.
		String action = Parse.getEnumElementName(elementName, fullName);
		if (intentFilter == null) {
			intentFilter = new IntentFilter(action);
		} else {
			intentFilter.addAction(action);
		}
		this.intentFilter = intentFilter;
		return intentFilter;
	}

	public void registerCallbacks(CallBackHandler<E> callbackHandler) {
		registerCallbacks(callbackHandler, false);
	}

	public void registerCallbacks(CallBackHandler<E> callbackHandler, boolean useShortName) {
		this.callbackHandler = callbackHandler;
		IntentFilter intentFilter = null;
		for(E part : serviceEnumClass.getEnumConstants()) {
			intentFilter = addIntentFilter(intentFilter, part, useShortName);
		}
		// Must be set before registerReceiver runs, because registerReceiver reads it to choose
		// the flag.
		appActionsOnly = !useShortName;
		registerReceiver(intentFilter);
	}

	public void unRegisterCallbacks() {
		if (callbackHandler != null){
			unRegisterReceiver();
			callbackHandler = null;
		}
	}

	private Intent registerReceiver(IntentFilter intentFilter) {
		if (intentFilter == null) intentFilter = this.intentFilter;
		// Full-name filters are registered as not exported on API 33 and later. Short-name filters
		// are always registered without a flag.
		if (appActionsOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		return context.registerReceiver(this, intentFilter);
	}

	private void unRegisterReceiver() {
		context.unregisterReceiver(this);
	}
}
