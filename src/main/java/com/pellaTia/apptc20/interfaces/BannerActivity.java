package com.pellaTia.apptc20.interfaces;

/**
 * An activity with a sponsor banner and a drawer that its fragments may hide.
 */
public interface BannerActivity {

	void setSponsorVisibility(int visibility);

	int getSponsorVisibility();

	void setDrawerVisibility(int visibility);
}
