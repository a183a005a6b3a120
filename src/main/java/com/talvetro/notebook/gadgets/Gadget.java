package com.talvetro.notebook.gadgets;

import android.content.Context;
import android.content.Intent;

/**
 * 小控件，是附加在笔记上的东西
 */
public interface Gadget {
	/**
	 * 返回小控件的ID，不同的小控件有不同的ID，以用作区分
	 * @return gadget id
	 */
	int getGadgetId();
	
	/**
	 * 返回触发intent，当点击某小控件是，会获得某个intent，启动它
	 * @param context
	 * @return intent object instance
	 */
	Intent getTrigger(Context context);
	
	/**
	 * 本地触发，通过本地代码实现
	 * @param context
	 */
	void getLocalTrigger(Context context);
}
