// Stands in for the Cocos engine's CocosActivity: no renderer, only the set-up of CocosHelper.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CocosHelper.init(this);
	}
}
