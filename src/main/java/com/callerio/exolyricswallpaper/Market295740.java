package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.widget.Toast;

public class Market295740 {

	public void runIntent(Context context) {
		String subLink = context.getApplicationContext().getResources().getString(
				R.string.Market295740_sublink);
    	
    	if (CompatChecker.isAmazonDevice()) {
    		String appId = CompatChecker.extractAmazonId(subLink);
    		
    		// An empty extracted id cannot form a link, so the user gets a toast instead.
    		if (appId.length() > 0)
        		// Try to launch Amazon app first
    			CompatChecker.openMarketLink(context, "amzn://apps/" + appId,
						"http://www.amazon.com/gp/mas/dl/" + appId);
    		else {
    			Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
    			toast.show();
    		}
    	}
    	else if (CompatChecker.isPlayStoreDevice()) {
    		String shortLink = CompatChecker.resolvePlayId(context, subLink);
   		
    		// A null or empty resolved link does nothing, with no message.
    		if (shortLink != null && !shortLink.equals(""))
    			CompatChecker.openMarketLink(context, shortLink, shortLink);
    	}
    	else {
    		String marketLink, webLink;

    		marketLink = "market://" + subLink;
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				webLink = "http://play.google.com/store/apps/" + subLink;
			else if (subLink.startsWith("dev?"))
				webLink = "https://play.google.com/store/apps/" + subLink;
			else
				webLink = "http://play.google.com/store/" + subLink;

			CompatChecker.openMarketLink(context, marketLink, webLink);
    	}
    }
}
