/*
 * Reads the url entry from a url.properties resource beside this class on construction;
 * initializers run in textual order, so loading always precedes the url read.
 */
package jp.co.soltalix.android.nano;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

 public class AccessUrl extends NanoActivity{

	 Class<? extends AccessUrl> className = getClass();
	 InputStream inputStream = className.getResourceAsStream("url.properties");
	 Properties prop = new Properties();
	 {
		 try {
			 prop.load(inputStream);
			 inputStream.close();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	 }

	 String url = prop.getProperty("url");
 }
