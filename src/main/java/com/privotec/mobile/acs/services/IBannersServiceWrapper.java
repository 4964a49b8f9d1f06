package com.privotec.mobile.acs.services;

/**
 * Interface whose implementers supply one no-argument hide operation.
 */
public interface IBannersServiceWrapper {
    void hide();
}
