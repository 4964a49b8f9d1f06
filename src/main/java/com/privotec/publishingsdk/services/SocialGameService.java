/*
 * Declares starting a connection and passing an activity result back to the service.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService {
    public void connect();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
