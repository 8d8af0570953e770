/*
 * Callback that receives the URL of an image clicked inside a web view.
 */
package com.solrirel.xqb.common;

public interface OnWebViewImageListener
{
	public void onImageClick(String url);
}
