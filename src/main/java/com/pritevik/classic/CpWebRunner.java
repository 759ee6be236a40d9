package com.pritevik.classic;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one client connection of the local web server.
 * A new instance runs on its own thread for each accepted socket.
 */

@SuppressWarnings("SpellCheckingInspection")
class CpWebRunner implements Runnable {
	private final Socket server;
	private InputStream istream;
	private OutputStream ostream;
	private final byte[] bytesIn=new byte[20*1024];

    static  public final AtomicInteger running = new AtomicInteger();

	//next 2 vars are shared between readLine and getEscaped
    int blanksInLineCount;
    int []blanksInLine= new int[32];

    String[] mimetype = {
    		"application/binary;",  	//0
    		"text/html; charset=UTF-8",                        //1
    		"text/css; charset=UTF-8",                         //2
    		"text/javascript; charset=UTF-8",                  //3
    		"text/plain; charset=UTF-8",                       //4
    		"application/json; charset=UTF-8",                 //5
    		"image/png",                                       //6
    		"image/jpeg",                                      //7
    		"image/gif",                              		   //8
    		"text/html",                              		   //9    
    		"image/bmp",                              		   //10   
			"application/state; charset=UTF-8",                               //11   
			"application/user; charset=UTF-8",                               //12   
			"application/ovl; charset=UTF-8",                               //13   
			"audio/mp3"                               		   //14   
    		};

	CpWebRunner(Socket server) {
		this.server = server;
	}

	/**********************************************************************
	getEscaped(int pos)

    helper function used by readLine()

	reads one byte from input and unescape if  percent encoded
	detects one or more blanks in request line (before headers/body) and stores their position in array for later use
	
	returns:
		-1  for errors or end of input
		0-255 for character value
	***********************************************************************/	

    int getEscaped(int  pos) {
      int b1, b2;
       
	  try {
    	  b1 = istream.read();				 // Blank detection always first as its a reserved character
    	  if (b1==' '  && blanksInLineCount<16)  blanksInLine[blanksInLineCount++]=pos;
		   	  
		  if ((b1 != '%'))	return b1;	//	return not escaped character
        
		  //handle the two bytes of an escaped sequence to a byte value
		  b1 = istream.read(); 
		  b1 = ((b1 >= 'A') && (b1 <= 'F')) ? b1-'A'+10 : ((b1 >= 'a') && (b1 <= 'f')) ? b1-'a'+10 : b1-'0';
		  b2 = istream.read();
		  b2= (b2 >= 'A') && (b2 <= 'F') ? b2-'A'+10 : (b2 >= 'a') && (b2 <= 'f') ? b2-'a'+10 : b2-'0';
		  return (b1<<4)+b2; //	Combine two hex characters to a value between 0x00-0xff 
      }	catch (IOException e ) {
		  System.out.println("IOException on socket listen: " + e);
	  }
	  return -1; //error exit if no characters available
	} //getEscaped

		
	/**********************************************************************
	readLine(boolean escaped)
	
	Reads one line of data from the socket until \n, skipping \r
	It optionaly unescape percent encoded characters after detecting blanks in the line and returns a "Line" as UTF8 

	***********************************************************************/	
	
	String readLine(boolean escaped) {
	  int ch;
	  int length=0;
      

	  String line= null;

      blanksInLineCount=0;
		  try {
			  do {		 
				  if (escaped) 
					  ch=getEscaped(length) ;
				  else { 
					  ch=istream.read();
					  if (ch==' ' && blanksInLineCount<16)  blanksInLine[blanksInLineCount++]=length;
				  }
				  if ((ch=='\r') || (ch=='\n'))  {
					  if (length==0)  line= "";    // empty string if line is empty
				  } else {
					  bytesIn[length]=(byte)ch; //save character in line buffer	
					  length++;
				  }
			  } 

	  //loop until line end or input end reached, or line is too long
			  while (((ch!='\n') && (ch!=-1))	&& (length< 2*1024)); 

			  if (ch==-1) //detect quit signal from socket or end of stream
				  return null; //tell listen loop to end
			  line= new String(bytesIn,0,length,CpNvApp.UTF8_CHARSET); //here the line is built from the byte array and returned
			 return line;

		  } catch (IOException e ) {
			  System.out.println("readLine: " + e);
		  }
	  return line;
	} //readLine

	/**********************************************************************
	*
	*	Generates header for the reply send to the client 
	*	sends it and the body of the reply to the client
	*
	**********************************************************************/	

	
	private void sendBytesOut(CpWebData reply) {

		int type = (reply.mimeType >= mimetype.length) ? 9 : reply.mimeType; // unknown types are sent as text/html
		int len = reply.len;
	    String headerOut= String.format(Locale.US,
				"HTTP/1.1 %s\r\nConnection: keep-alive\r\nServer: Navipack\r\nContent-Type: %s\r\nContent-Length: %d\r\n",
	    		reply.status,mimetype[type],len) ;

		if(reply.mimeType==6) { // png images may be cached
			headerOut+="Cache-Control: max-age=900\r\n\r\n";
		} else {
			headerOut+="Cache-Control: no-cache\r\n\r\n";
		}
			try {
			ostream.write(headerOut.getBytes(CpNvApp.UTF8_CHARSET));
			ostream.write(reply.data,0,len);
		} catch (IOException e) {
			Log.d("pritevik",e.toString());
		}
	}

	public CpWebData hostversion() {
		// return static app data as JSON
		String data=  "{"+

                CpWebData.jsonEscape("hostversion")+":"+CpWebData.jsonEscape("A."+ CpNvApp.hostversion)+ ","+
                CpWebData.jsonEscape("alang")+":"+CpWebData.jsonEscape(CpNvApp.alang)+ ","+
                CpWebData.jsonEscape("skin")+":"+CpWebData.jsonEscape(CpNvApp.skin)+ ","+
                CpWebData.jsonEscape("device")+":"+CpWebData.jsonEscape(CpNvApp.device)+ ","+
                CpWebData.jsonEscape("appname")+":"+CpWebData.jsonEscape(CpNvApp.appname)+ ","+
                CpWebData.jsonEscape("locale")+":"+CpWebData.jsonEscape(Locale.getDefault().toString())+"}";
		return new CpWebData(data.getBytes(CpNvApp.UTF8_CHARSET),5,200);
	}

	public CpWebData postShare(String args[],String inbuf) {
		StringBuilder  data= new StringBuilder();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, args[3]);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, inbuf);
		CpNvApp.theApp.startActivity(Intent.createChooser(sharingIntent, args[2]));

		data.append("{false}");
		return new CpWebData(data.toString().getBytes(CpNvApp.UTF8_CHARSET),5,200);
	}


	public CpWebData rateApp(String args[]) {
		StringBuilder  data= new StringBuilder();
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=" + CpNvApp.theApp.getPackageName()));
		CpNvApp.theApp.startActivity(goToMarket);
		data.append("{true}");
		return new CpWebData(data.toString().getBytes(CpNvApp.UTF8_CHARSET),5,200);

	}

	/**************
     * getSetHostStat(args, inbuf)
     *   stores the client settings and log parameters
     *   returns a JSON stream with the navigation status
     */
	public CpWebData getSetHostStat(String args[],String inbuf) {
		CpNvApp.loctime=(new Date()).getTime()/1000; //current time, used in view load wait and in active recording and ais

		if (CpNvApp.loctime>CpNvApp.lastfix+15L) { CpNvApp.fix=0; }
		CpNvApp.settings =inbuf;

		CpNvApp.logTime =Long.parseLong(args[2]);
		CpNvApp.logDist =Long.parseLong(args[3]);
		CpNvApp.logMode =Integer.parseInt(args[4]);

		if (CpNvApp.lastfix>CpNvApp.loctime) { CpNvApp.lastfix=CpNvApp.loctime;} // fix: system time has been modified to the past

		StringBuilder  data= new StringBuilder();
				data.append("{\"navtime\":");
				data.append(CpNvApp.navtime);

				data.append(",\"fix\":");
				data.append(CpNvApp.fix);

				data.append(",\"latY\":");
				data.append(CpNvApp.latY);

				data.append(",\"lonX\":");
				data.append(CpNvApp.lonX);

				data.append(",\"hdg\":");
				data.append(CpNvApp.hdg);

				data.append(",\"cog\":");
				data.append(CpNvApp.cog);

				data.append(",\"rot\":");
				data.append(CpNvApp.rot);

				data.append(",\"dpt\":");
				data.append(CpNvApp.dpt);

				data.append(",\"wspd\":");
				data.append(CpNvApp.wspd);

				data.append(",\"wdir\":");
				data.append(CpNvApp.wdir);

				data.append(",\"sog\":");
				data.append(CpNvApp.sog);

				data.append(",\"nmea_stat\":");
				data.append(CpNmea.stat);

				data.append(",\"aisuserid\":");
				data.append(CpNvApp.aisuserid);


				if (CpNvApp.lck.tryLock()) {
					data.append(",\"ais\":[");
					data.append(CpNvApp.aisEntry);
					data.append("]");
					CpNvApp.aisEntry =new StringBuilder();
					CpNvApp.lck.unlock();
				}


			data.append(',');
			CpNvApp.userdata.getTrack(data,args[5]);

        data.append('}');

		return new CpWebData(data,5,200);
	}

    public CpWebData setGpsSim(String args[]) {
        CpNvApp.loctime=(new Date()).getTime()/1000;
        CpNvApp.lastfix=CpNvApp.loctime; //current time, used in view load wait and in active recording and ais

        CpNvApp.logTime =Long.parseLong(args[2]);
        CpNvApp.logDist =Long.parseLong(args[3]);

        CpNvApp.lonX =Double.parseDouble(args[4]);
        CpNvApp.latY =Double.parseDouble(args[5]);
        CpNvApp.cog  =Double.parseDouble(args[6]);
        CpNvApp.hdg  =CpNvApp.cog;
        CpNvApp.sog  =Double.parseDouble(args[7]);
        CpNvApp.fix  =999;
        CpNvApp.userdata.recordTrack();
        return new CpWebData("OK",5,200);
    }

	public CpWebData setNmeaMode(String args[]) {
		CpNvApp.gpsIntern=Integer.parseInt(args[2]);	 //GPSuseInternal
		CpNvApp.gpsSource=Integer.parseInt(args[3]);    	//GPSforceAlways
		CpNvApp.nmeaSource=Integer.parseInt(args[4]);

		try {
			CpNvApp.nmeaHost=args[5]; //GPSfromIp
			CpNvApp.nmeaPort=Integer.parseInt(args[6]);			//GPSfromPort
		}
		catch (Exception e)
		{
			CpNvApp.nmeaHost=null; //no GPSfromIp
			CpNvApp.nmeaPort=0;			//no GPSfromPort
		}
		CpNvApp.aisuserid = Integer.parseInt(args[7]);

		CpNvApp.theApp.setSatMode(CpNvApp.gpsSource==0?CpNvApp.gpsIntern:0);		//gpsIntern is only used if no other source is forced
		CpNmea.runNmea();	//start new
		return new CpWebData("OK",5,200);
	}

	public CpWebData getAuth(String args) {
        String newPassToken = CpNvApp.md5(args+"-getAuth");
        return new CpWebData(newPassToken,5,200);
    }



    CpWebData getSetState(String inbuf) {
		String []v = inbuf.split("=",2);
		if(v[0].compareTo("chartdb")==0) {
			try{
			CpNvApp.mapdata.close();
			CpNvApp.mapdata = new CpDatabase(CpNvApp.fileDir + v[1], true);
			}
			catch(Exception e){
			    return new CpWebData("500 : "+v[1],0,200);
            }

		}
		else if(v[0].compareTo("delchartdb")==0) CpNvApp.mapdata.delDb(CpNvApp.fileDir + v[1]);
		else if(v[0].compareTo("alang")==0)      CpNvApp.alang=v[1] ;
		else if(v[0].compareTo("mlang")==0)      CpNvApp.mlang=v[1] ;
		else if(v[0].compareTo("skin")==0)       CpNvApp.skin =v[1] ;
		else return new CpWebData("500 No Such Sate",0,200);


		CpNvApp.writeConfig();
		return new CpWebData("000",0,200);
	}

	CpWebData inAppPurchase(String args[], String inbuf) {
        // args[2] "get", "list" or "buy"
        // args[3] product id
        if(args[2].compareTo("get")==0) {
            try {
                Bundle ownedItems = CpNvApp.mService.getPurchases(3, CpNvApp.theApp.getPackageName(), "subs", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    JSONArray ja = new JSONArray(purchaseDataList);
                    return(new CpWebData(ja.toString(), 0, 200));
                }
            } catch (Exception e) {
                Log.d("pritevik", "inAppPurchase" + e.toString());
            }
        }
        if(args[2].compareTo("list")==0) {
		    // get price and texts for all ids
		    try {

		        int response=CpNvApp.mService.isBillingSupported(3,  CpNvApp.theApp.getPackageName(), "subs");

		        String[] products = inbuf.split(",");

				ArrayList <String>val = new ArrayList<String>(Arrays.asList(products));

				// now call the billing service again
				Bundle skuDetails = new Bundle();
                skuDetails.putStringArrayList("ITEM_ID_LIST", val);
                String packageName =  CpNvApp.theApp.getPackageName();
                skuDetails = CpNvApp.mService.getSkuDetails(3, packageName, "subs", skuDetails);

				response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> skuDetailsJSONList
							= skuDetails.getStringArrayList("DETAILS_LIST");
					//  product details as JSON strings
                    JSONArray ja = new JSONArray();
					for ( String sdkj: skuDetailsJSONList) {
						JSONObject n = new JSONObject(sdkj);
						String productId = n.getString("productId");
						String price = n.getString("price");
						n.getString("price_currency_code");
						String title = n.getString("title");
						String description = n.getString("description");
						JSONObject o= new JSONObject();
						o.put("productIdentifier", productId);
						o.put("price", price);	
						o.put("priceLocale", "");
						o.put("localizedTitle", title);
						o.put("localizedDescription", description);

                        ja.put(o);
					}
					return(new CpWebData(ja.toString(),0,200));
				}
            } catch (Exception e) {
                Log.d("pritevik", "inAppPurchase" + e.toString());
            }
        }

        if(args[2].compareTo("buy")==0) {
            try {
                Log.d("pritevik", "inAppPurchase-buy" + args[3]);
                Bundle buyIntentBundle = CpNvApp.mService.getBuyIntent(3, CpNvApp.theApp.getPackageName(), args[3], "subs", "noob");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                CpNvApp.theApp.startIntentSenderForResult(pendingIntent.getIntentSender(), 10002,
                        new Intent(), 0, 0, 0);

                return(new CpWebData("OK", 0, 200));
            } catch (Exception e) {
                Log.d("pritevik", "inAppPurchase-buy" + e.toString());
            }
        }

		return(new CpWebData("ERR", 0, 200));
    }


	/**********************************************************************
	*		Main Server
	*
	*
	***********************************************************************/
	@Override
	@SuppressWarnings("ConstantConditions")
    public void run() 
	{
	    String inbuf = null, v[];  //last line read, url parts
	    byte[] inbody=null;
		CpWebData reply;
		int len;

		Looper.prepare();

		try
		{
		  //create unbuffered  streams directly
		  istream = server.getInputStream();
		  ostream = server.getOutputStream();
		  server.setSoTimeout(12000);
	      running.incrementAndGet();
		  reply = null;
				
	      while (true) {
	    	  inbuf=readLine(true);
	    	  if (inbuf==null) break;

			  if(blanksInLineCount<2) throw new Exception("WRONG URL"); // request line needs method, url and version

		  	  //GET and POST must handle two URL args - PUT is not relevant
		  	  String method =inbuf.substring(0,blanksInLine[0]);
		  	  String f =inbuf.substring(blanksInLine[0]+1,blanksInLine[1]);
		  	  len=0; //length of the POST body, none without Content-Length

		  	  do
		  	  {
				  inbuf=readLine(false); //header lines after the url line are read not escaped
		  		  if (blanksInLineCount>0) {
		  			  String lname =inbuf.substring(0,blanksInLine[0]);
		  			  
		  			  if(lname.equalsIgnoreCase("content-length:")) {
		  				  len=Integer.parseInt(inbuf.substring(blanksInLine[0]+1));
		  			  }

		  		  }
		  	  } while (!inbuf.isEmpty()); //terminate it at end of header (first empty line)

			  v= f.split("\\/");


		  	    //commands which need data in the body receive it as argument and return the reply


			  int cmp=method.compareTo("POST");
			  if (cmp==0) {
				  inbody =new byte[len];
				  int n,offset;
				  offset=0;
				  if (len>0) {
					  int rest=Math.min(1024,len); //read at most 1024 bytes at once
					  do {
						  n= istream.read(inbody,offset,rest);
						  if(n<1) Log.d("istream.read  ",String.format("len=%d n=%d",len,n));

						  offset+=n;
						  rest=Math.min(1024,len-offset);
					  } while (rest>0);
				  }

				  String s= new String(inbody,CpNvApp.UTF8_CHARSET);

				  //check for application dispatcher
				  if(v[1].compareTo("setValue")==0)   {reply= CpNvApp.userdata.setValue(v[2],s); }
				  else if(v[1].compareTo("UexecSql")==0)   {reply= CpNvApp.userdata.execSql(s); }
				  else if(v[1].compareTo("execSql3")==0)   {reply= CpNvApp.userdata.execSql3(s); }
				  else if(v[1].compareTo("UPexecSql")==0) {
					  String[]v2;
					  v2 = f.split("\\/",3);//its UPexecSql/username/
					  reply= CpNvApp.userdata.execSql2(v2[2],s); }
				  else if(v[1].compareTo("MexecSql")==0)   {reply= CpNvApp.mapdata.execSql(s); }
				  else if(v[1].compareTo("getSetHostStat")==0) {   reply= getSetHostStat(v,s); }
				  else if(v[1].compareTo("inAppPurchase")==0) {   reply= inAppPurchase(v,s); }
				  else if(v[1].compareTo("postShare")==0) {   reply= postShare(v,s); }
                  else reply=null;
			  } else
				  if(method.compareTo("GET")==0) {

					  if(v[1].compareTo("getTileI")==0)       reply= CpNvApp.mapdata.getTileI(v);
					  else if(v[1].compareTo("getTile")==0)   reply= CpNvApp.mapdata.getTile(v);
					  else if(v[1].compareTo("setGpsSim")==0) reply= setGpsSim(v);
					  else if(v[1].compareTo("setNmeaMode")==0) reply= setNmeaMode(v);
					  else if(v[1].compareTo("getSetState")==0) reply= getSetState(v[2]);
					  else if(v[1].compareTo("gazetteer")==0) reply= CpNvApp.mapdata.gazetteer(v);
					  else if(v[1].compareTo("getValue")==0)  reply= CpNvApp.userdata.getValue(v[2]);
					  else if(v[1].compareTo("getMapData")==0)  reply= CpNvApp.mapdata.getValue(f.substring(12),CpNvApp.mlang);
					  else if(v[1].compareTo("getMapDataA")==0) reply= CpNvApp.mapdata.getValueA(v[2],CpNvApp.mlang);
					  else if(v[1].compareTo("getAuth")==0)   reply= getAuth(v[2]);
					  else if(v[1].compareTo("setNmeaMode")==0)   reply= setNmeaMode(v);
					  else if(v[1].compareTo("inAppPurchase")==0)   reply= inAppPurchase(v,null);
					  else if(v[1].compareTo("hostversion")==0)   reply= hostversion();
					  else if(v[1].compareTo("rateApp")==0)   reply= rateApp(v);
					  else if(v[1].compareTo("kvt")==0) reply= CpNvApp.userdata.getValue(v[2],CpNvApp.mlang);
					  else if(v[1].compareTo("UexecSql")==0) {
						  v= f.split("\\/",3);
						  reply= CpNvApp.userdata.execSql(v[2]); }
					  else if(v[1].compareTo("download")==0) {
						if(v[2].length()>2) {
							CpDownload.download(v[2]);
						}
						reply= CpDownload.getStat(v[2]);

					  }

					  else if(v[1].compareTo("app")==0) {
					      if(v[2].compareTo("img")==0) reply= CpNvApp.appdata.getValue(f,CpNvApp.skin );
						  else reply= CpNvApp.appdata.getValue(f,CpNvApp.alang );
					  }
					  else if(v[1].compareTo("quit")==0) {
					  	CpNvApp.running=false;
					  	reply=null;
					  }
					  else reply= CpNvApp.mapdata.getValue(f,CpNvApp.mlang );

				  }
				  else reply = null;
				
				if (reply!=null)  sendBytesOut(reply);
			    else sendBytesOut(new CpWebData("ERROR",4,404));

				if (!CpNvApp.running) break;
		} //while (true)
		} catch (Exception e ) {
			if (inbuf==null) inbuf="";
			if(inbody!=null)  inbuf += new String(inbody,CpNvApp.UTF8_CHARSET);
			Log.d("pritevik", inbuf + e.toString());
		}
		running.decrementAndGet();
		try { server.close(); } catch (IOException e) { Log.d("pritevik", e.toString()); }
	} // run()
}//CpWebRunner
