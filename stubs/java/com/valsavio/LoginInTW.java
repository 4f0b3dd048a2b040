/*
 * Stand-in for the Twitter sign-in and photo-sharing screen (the social network's SDK is not part
 * of this build). It behaves as LoginInVK does; only the network's name differs.
 */
package com.valsavio;

public class LoginInTW extends LoginInVK {
	@Override
	protected String networkName() {
		return "Twitter";
	}
}
