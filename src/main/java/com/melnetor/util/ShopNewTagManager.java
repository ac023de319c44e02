package com.melnetor.util;

import android.content.Context;

import com.taldetix.autostamper.AppConfig;

/** Whether the shop has items the user has not seen: the shop badge's new tag. */
public class ShopNewTagManager {

    private static ShopNewTagManager instance;

    public static synchronized ShopNewTagManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShopNewTagManager();
        }
        AppConfig.getInstance().init(context);
        return instance;
    }

    public boolean hasNewItem() {
        return AppConfig.getInstance().shouldShowNewTag("shop_AAA_new");
    }
}
