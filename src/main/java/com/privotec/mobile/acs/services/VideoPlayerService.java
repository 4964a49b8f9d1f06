/*
 * Empty class; Guice keeps one instance of it per injector.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService {
}
