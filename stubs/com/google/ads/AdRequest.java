package com.google.ads;

/**
 * Stand-in for the ad service's request: it carries nothing.
 */
public class AdRequest {
}
