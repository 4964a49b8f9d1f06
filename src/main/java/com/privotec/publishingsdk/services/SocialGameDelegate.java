/*
 * Declares callbacks for a successful connection, which passes the player id, and for a failed
 * one.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
    public void onConnected(String playerId);
    public void onConnectionFailed();
}
