/*
 * Holds the SOAP service's operation names and sends requests to two backends: SOAP calls through
 * ksoap2, and JSON POSTs to a second base URL. Each accessor returns the bare operation name when
 * its flag is true, or the SOAPACTION prefix joined directly to that name when false.
 * getHttpTransportResponse wraps name/value rows into a SOAP 1.1 request with a Basic
 * Authorization header and returns either the reply text or an exception message. The two JSON
 * methods wrap rows as {"action": ..., "request": {...}}. Every call overwrites the client,
 * transport and context fields, so calls on one instance share them.
 */
package com.app.wave;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/********************************************
 * Class to create a common method for having SOAP, HTTP connection Webservice methods 
 * 
 ********************************************/
public class WebserviceHelper {

	ArrayList<NameValuePair> postParameters;
	/**
	 * Reassigned by each JSON POST method; the finally block of that method shuts down the
	 * connection manager of whatever client this field holds at that moment.
	 */
	HttpClient httpclient;
	HttpPost httppost;
	HttpResponse response;

	SharedPreferences preferences;

	/**
	 * Overwritten with the caller's context by getHttpTransportResponse and isInternetOn.
	 */
	Context context ;

	/**
	 * A new transport bound to the URL argument is created on every SOAP call.
	 */
	HttpTransportSE androidHttpTransport;


	/**
	 * getNamespace returns this value, and buildAuthHeader puts its elements in this namespace.
	 * Inside getHttpTransportResponse, a parameter of the same name hides it.
	 */
	public String NAMESPACE = "https://soap-backend.example/ws_service.php";			// namespace to send
	public String URL = "https://soap-backend.example/ws_service.php?wsdl";	// endpoint url

	/**
	 * Prefix for the SOAP action form of each operation name; it is joined with no separator, so
	 * the name follows the last character here directly.
	 */
	public String SOAPACTION = "https://soap-backend.example";								// common action string



	/**
	 * The JSON methods append their methodName argument to this base with no separator.
	 */
	public String DYNAMODB_WEBSERVICE_URL = "http://geo-lookup.example/";

	// lists method names send to the web service endpoint
	public String REGISTERUSER = "registerUser";
	public String VALIDATETOKEN = "validatetoken";
	public String GETPROFILEINFO = "getprofile";
	public String ADDPROFILEINFO = "addprofile";
	public String CALLQUALITY = "callqualityfeedback";
	public String CALLMECAPTHCA = "callmecaptcha";
	public String CHATPUSH = "sendapns";
	public String MATCHCONTACTS = "matchcontacts";
	public String PROFILEINFO = "getProfileInfo";
	public String CHANGEACTIVENUM = "changeActivenumber";
	public String SIPDETAILS = "getSipDetails";
	public String CALLHISTORY = "getCallHistory";
	public String CALLRATE = "getcallrate";
	public String CALLBUDDYDETAIlS = "getbuddydetails";
	public String SYNCBUDDY = "syncBuddies";
	public String DELETEBUDDY = "removebuddy";
	public String OFFICEEXTS = "getOfficeExtensions";
	public String MISSEDCALLNOTIF = "misscall";
	public String DEACTIVATEACCOUNT = "deactivateaccount";
	public String NEWXMPPACCOUNT = "create_xmpp_account_nw";
	public String GETGROUPADMIN = "getjabberadmin";
	public String ADDGROUPMEMBERS = "addgroup_members";
	public String GETGROUPDETAILS = "getgroupdetails ";
	public String GETGROUPMEMBERS = "getgroupmembers ";
	public String REMOVEUSER = "deletegroupmembers";
	public String REREGISTERTOKEN = "reregistertoken";
	public String GROUPCHATPUSH = "groupmessageapns";

	public String EDITCHATGROUPDETAILS = "editchatgroupdetails";

	public String ADDMEMBERS = "addmember"; 

	/**
	 * Returns the field, which callers can pass back as the NAMESPACE argument of
	 * getHttpTransportResponse.
	 */
	public String getNamespace() {
		return NAMESPACE;

	}

	public String getServiceURL() {
		return URL;

	}

	/**
	 * Flag chooses the form: getChatPush(true) gives "sendapns", getChatPush(false) gives
	 * SOAPACTION followed by "sendapns". The two forms fit the METHOD_NAME and SOAP_ACTION
	 * parameters of getHttpTransportResponse.
	 */
	public String getChatPush(boolean method){
		return method ? CHATPUSH : SOAPACTION + CHATPUSH;

	}

	public String getGroupChatPush(boolean method){
		return method ? GROUPCHATPUSH : SOAPACTION + GROUPCHATPUSH;

	}

	/**
	 * Returns the same strings as addGroupMembers, since both read ADDGROUPMEMBERS.
	 */
	public String getAddGroupMembers(boolean method){
		return method ? ADDGROUPMEMBERS : SOAPACTION + ADDGROUPMEMBERS;

	}



	public String callMeCaptcha(boolean method){
		return method ? CALLMECAPTHCA : SOAPACTION + CALLMECAPTHCA;

	}

	/*** Register Methods*/
	public String registerUser(boolean method){
		return method ? REGISTERUSER : SOAPACTION + REGISTERUSER;

	}

	public String addprofile(boolean method){
		return method ? ADDPROFILEINFO : SOAPACTION + ADDPROFILEINFO;

	}
	
	public String newXMPPAccount(boolean method){
		return method ? NEWXMPPACCOUNT: SOAPACTION + NEWXMPPACCOUNT;

	}

	public String callqualityfeedback(boolean method){
		return method ? CALLQUALITY : SOAPACTION + CALLQUALITY;

	}

	/******************************************************
	 * Functions to handle the References to the Webservices 
	 *****************************************************/
	public String validateToken(boolean method) {
		return method ? VALIDATETOKEN : SOAPACTION + VALIDATETOKEN;
	}

	/**
	 * Reads "getprofile", a different operation from the "getProfileInfo" that getProfileInfo
	 * returns.
	 */
	public String getProfile(boolean method) {
		return method ? GETPROFILEINFO : SOAPACTION + GETPROFILEINFO;
	}

	public String getMatchContacts(boolean method) {
		return method ? MATCHCONTACTS : SOAPACTION + MATCHCONTACTS;

	}

	public String getGroupAdmin(boolean method) {
		return method ? GETGROUPADMIN : SOAPACTION + GETGROUPADMIN;

	}

	public String addGroupMembers(boolean method) {
		return method ? ADDGROUPMEMBERS : SOAPACTION + ADDGROUPMEMBERS;

	}

	/**
	 * Reads "addmember", a different operation from the "addgroup_members" that addGroupMembers
	 * returns.
	 */
	public String addMembers(boolean method) {
		return method ? ADDMEMBERS : SOAPACTION + ADDMEMBERS;

	}

	public String deactivateAccount(boolean method){
		return method ? DEACTIVATEACCOUNT : SOAPACTION + DEACTIVATEACCOUNT;

	}

	public String getMissedCallNotif(boolean method){
		return method ? MISSEDCALLNOTIF : SOAPACTION + MISSEDCALLNOTIF;

	}

	public String getProfileInfo(boolean method) {
		return method ? PROFILEINFO : SOAPACTION + PROFILEINFO;
	}

	public String getOfficeExts(boolean method) {
		return method ? OFFICEEXTS : SOAPACTION + OFFICEEXTS;
	}

	public String changeActiveNumber(boolean method) {
		return method ? CHANGEACTIVENUM : SOAPACTION + CHANGEACTIVENUM;
	}

	public String getSIPDetails(boolean method) {
		return method ? SIPDETAILS : SOAPACTION + SIPDETAILS;
	}

	public String getCALLHistoryDetails(boolean method) {
		return method ? CALLHISTORY : SOAPACTION + CALLHISTORY;
	}

	public String getBuddyDetails(boolean method) {
		return method ? CALLBUDDYDETAIlS : SOAPACTION + CALLBUDDYDETAIlS;
	}

	public String getcallrate(boolean method) {
		return method ? CALLRATE : SOAPACTION + CALLRATE;
	}

	public String syncBuddyDetails(boolean method) {
		return method ? SYNCBUDDY : SOAPACTION + SYNCBUDDY;
	}

	public String deleteBuddyDetails(boolean method) {
		return method ? DELETEBUDDY : SOAPACTION + DELETEBUDDY;
	}

	public String reRegisterToken(boolean method) {
		return method ? REREGISTERTOKEN : SOAPACTION + REREGISTERTOKEN;
	}

	public String removeUserFromGroup(boolean method) {
		return method ? REMOVEUSER : SOAPACTION + REMOVEUSER;
	}

	public String getGroupDetails(boolean method) {
		return method ? GETGROUPDETAILS : SOAPACTION + GETGROUPDETAILS;
	}

	public String getGroupMembers(boolean method) {
		return method ? GETGROUPMEMBERS : SOAPACTION + GETGROUPMEMBERS;
	}


	public String editChatGroupDetails(boolean method) {
		return method ? EDITCHATGROUPDETAILS : SOAPACTION + EDITCHATGROUPDETAILS;
	}


	/* Method incorporates body structure for every service functionality */
	public String getHttpTransportResponse(String NAMESPACE, String SOAP_ACTION,
			String METHOD_NAME, String URL, Object[][] reqParamArray, Context activityContext) {
		// Holds either the reply's string form or, on failure, the exception message; the return
		// type does not tell the caller which.
		String responseMessage;

		context = activityContext;
		// NAMESPACE and URL here are the parameters, not the fields of the same names.
		System.out.println("NAMESPACE " + NAMESPACE );
		System.out.println("SOAP_ACTION " + SOAP_ACTION );
		System.out.println("METHOD_NAME " + METHOD_NAME);
		System.out.println("URL " +URL);


		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		// A null or empty array sends a request with no properties. Rows are added in array order,
		// each row giving the property name in [0] and the value in [1].
		if(reqParamArray != null && reqParamArray.length > 0){
			for (int i = 0; i < reqParamArray.length; i++) {
				// This log casts both entries to String, so each row must hold Strings or nulls. A
				// ClassCastException here is thrown outside the try and reaches the caller.
				Log.i("cmp", "val 1 >> "+(String)reqParamArray[i][0] + " :: " +(String)reqParamArray[i][1]);

				request.addProperty((String) reqParamArray[i][0], reqParamArray[i][1]);
			}
		}


		// dotNet and implicitTypes shape the ksoap2 serialization; implicitTypes leaves out the
		// xsi:type attributes on the values.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.implicitTypes=true;
		envelope.setOutputSoapObject(request);

		androidHttpTransport = new HttpTransportSE(URL);

		List<HeaderProperty> headerList = null; 

		try

		{
			headerList = new ArrayList<HeaderProperty>();
			// The header value is "Basic " plus the Base64 of "username:password". getBytes() uses
			// the platform default charset.
			headerList.add(new HeaderProperty("Authorization", "Basic " +Base64.encode((webservice_header_username + ":" + webservice_header_password).getBytes())));

			// Blocks until the reply arrives. Any failure here or below, including a null response
			// from getResponse, falls through to the catches.
			androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

			responseMessage = envelope.getResponse().toString();
			System.out.println("ServiceConnector says: " + responseMessage);

		}
		catch (SocketTimeoutException e)
		{
			// String.valueOf turns a null exception message into the text "null".
			responseMessage = new String(String.valueOf(e.getMessage()));
		}
		catch (Exception e)
		{
			responseMessage = new String(String.valueOf(e.getMessage()));
			e.printStackTrace();
		}


		return responseMessage;
	}

	/**
	 * Read by the Authorization header above and by buildAuthHeader. Field order does not matter
	 * for method bodies.
	 */
	private String webservice_header_username = "USERNAME_PLACEHOLDER";
	private String webservice_header_password =  "PASSWORD_PLACEHOLDER";
	/**
	 * Builds the authorization header SOAP element.
	 */

	private Element buildAuthHeader()
	{
		// Builds an AuthHeader element holding a username child and then a password child, with
		// all three in the NAMESPACE field's namespace.
		Element h = new Element().createElement(NAMESPACE, "AuthHeader");
		Element username = new Element().createElement(NAMESPACE, "username");
		username.addChild(Node.TEXT, webservice_header_username);
		h.addChild(Node.ELEMENT, username);
		Element pass = new Element().createElement(NAMESPACE, "password");
		pass.addChild(Node.TEXT, webservice_header_password);
		h.addChild(Node.ELEMENT, pass);
		return h;
	}



	/**
	 * To call webservice methods Method incorporates body structure for every service functionality 
	 */
	public String postToDynamoWebservice(String methodName,Object[][] reqParamArray) {

		// Remains "" if any exception occurs or the response carries no entity.
		String postResponse = "";

		try {
			// A fresh client for each call; the finally block shuts it down, so no connection is
			// reused between calls.
			httpclient = new DefaultHttpClient(); 
			httppost = new HttpPost(DYNAMODB_WEBSERVICE_URL+methodName); 

			JSONObject jsonObj1 = new JSONObject();
			if(reqParamArray != null && reqParamArray.length > 0){
				for (int i = 0; i < reqParamArray.length; i++) {
					// Both key and value pass through String.valueOf. For example, the row {"lat",
					// 12.5} becomes "lat":"12.5", and a null key becomes "null". A repeated key
					// keeps its last value.
					jsonObj1.put(String.valueOf(reqParamArray[i][0]), String.valueOf(reqParamArray[i][1]));

				}
			}

			JSONObject jsonObj2 = new JSONObject();
			// The body becomes {"action":"query-radius","request":{...the rows...}}.
			jsonObj2.put("action", "query-radius");

			jsonObj2.put("request", jsonObj1);

			System.out.println("body1" + jsonObj2.toString());

			StringEntity se = new StringEntity(jsonObj2.toString());
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json")); 
			httppost.setEntity(se);

			// The status code is not checked, so an error page's body is returned like a
			// successful one.
			response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			if (entity != null) { 
				postResponse = EntityUtils.toString(entity);

				System.out.println("body2" + postResponse);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return postResponse;
	}


	/**
	 * Same flow as postToDynamoWebservice: a fresh client, rows turned into JSON strings, and ""
	 * on failure. Only the action value and the log labels differ.
	 */
	public String postToInsertDynamoWebservice(String methodName,Object[][] reqParamArray) {

		String postResponse = "";

		try {
			httpclient = new DefaultHttpClient(); 
			httppost = new HttpPost(DYNAMODB_WEBSERVICE_URL+methodName); 

			JSONObject jsonObj1 = new JSONObject();

			if(reqParamArray != null && reqParamArray.length > 0){
				for (int i = 0; i < reqParamArray.length; i++) {
					jsonObj1.put(String.valueOf(reqParamArray[i][0]), String.valueOf(reqParamArray[i][1]));

				}
			}

			JSONObject jsonObj2 = new JSONObject();
			// The body becomes {"action":"put-point","request":{...the rows...}}.
			jsonObj2.put("action", "put-point");

			jsonObj2.put("request", jsonObj1);

			System.out.println("body insert 11" + jsonObj2.toString());

			StringEntity se = new StringEntity(jsonObj2.toString());
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json")); 
			httppost.setEntity(se);

			response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			if (entity != null) { 
				postResponse = EntityUtils.toString(entity);

				System.out.println("body insert 22" + postResponse);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return postResponse;
	}

	/*** To check the Internet connection */
	public final boolean isInternetOn(Context activityContext) {

		// get Connectivity Manager object to check connection
		context = activityContext;
		boolean connected;
		// Network types 0 and 1 are the legacy mobile and Wi-Fi types. For either one, CONNECTING
		// and SUSPENDED count as connected, as well as CONNECTED.
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (connec != null) {
				if ((connec.getNetworkInfo(0) != null
						&& (connec.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED
						|| connec.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTING || connec
						.getNetworkInfo(0).getState() == NetworkInfo.State.SUSPENDED))
						|| (connec.getNetworkInfo(1) != null
						&& (connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTING
						|| connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED || connec
						.getNetworkInfo(1).getState() == NetworkInfo.State.SUSPENDED))) {
					connected = true; // If there is active connection

				} else if (connec.getNetworkInfo(0).getState() == NetworkInfo.State.DISCONNECTED
						&& connec.getNetworkInfo(1).getState() == NetworkInfo.State.DISCONNECTED) {
					connected = false; // No active connection
				} else {

					connected = false;
				}
			} else {
				connected = false;
			}
		} catch (Exception e) {
			// Any exception while querying the manager is reported as no connection.
			connected = false;
		}
		return connected;
	}

}
