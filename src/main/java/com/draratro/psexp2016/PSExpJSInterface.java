/*
 * Declares methods to send and get text, show a toast and pass JSON objects.
 */
package com.draratro.psexp2016;

import org.json.JSONObject;

interface PSExpJSInterface
{	
	public void sendText(String text);
	public String getText();
	public void displayToastMessage(String text);
	public void sendJSONObject(JSONObject jsonObject);
}
