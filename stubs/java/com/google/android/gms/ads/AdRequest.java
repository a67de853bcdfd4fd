package com.google.android.gms.ads;

/**
 * Stand-in for a Google Mobile Ads request, which no reachable registry serves.
 */
public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
