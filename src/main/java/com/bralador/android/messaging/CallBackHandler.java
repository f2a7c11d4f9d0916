package com.bralador.android.messaging;

import android.os.Bundle;

/**
 *
 * @param <E> Enum type containing the callbacks handled
 *           object handlers...
 */
public interface CallBackHandler<E extends Enum> {
	/**
	 * CallbackHandler, handler in toplevel that delegate to subcomponents
	 *  WARNING!!!
	 * CallBack but really "FireBack"
	 *  as the callback arrives with an Intent that will be delivered "IMMEDIATELY"
	 *  if the receiver has not unsubscribed, similar how strange intents behave
	 *
	 * handleCallBack will be called on the "GUI" thread so avoid long operations!
	 */
	void handleCallBack (E eventName, Bundle params);
}
