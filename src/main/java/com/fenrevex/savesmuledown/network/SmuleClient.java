/*
 * Gives a SmuleService rooted at the site URL; Retrofit needs a base URL that ends with a slash.
 */
package com.fenrevex.savesmuledown.network;

public class SmuleClient extends RetrofitHolder {

    public SmuleService getService() {
        return createService(SmuleService.class, com.fenrevex.savesmuledown.utils.AppConfig.smuleWebUrl + "/");
    }
}
