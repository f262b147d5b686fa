package jp.co.soltalix.android.nano;

import java.io.InputStream;
import java.util.Properties;

 public class AccessUrl extends NanoActivity{

	 Class<? extends AccessUrl> className = getClass();
	 InputStream inputStream = className.getResourceAsStream("url.properties");
	 Properties prop = new Properties();
	  
	 String url = prop.getProperty("url");
 }
