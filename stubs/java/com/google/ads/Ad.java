/* Stand-in for the ad SDK: no ad network is reached; see AdView. */
package com.google.ads;

public interface Ad
{
}
