/*
 * Looks up the RPM equivalent of a phone number over HTTP and classifies number strings.
 * convertNumber delegates to the JSON web service call; a jsoup form-scraping variant and a
 * generic form-post helper sit beside it. RPM_PATTERN serves both the whole-string check in isRPM
 * and the substring search used when reading SMS replies. The remaining helpers normalise a number
 * by dropping separators and the country prefix, and apply length-based checks.
 */
package com.torravo.rpm;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RPMFacade {

	/**
	 * Two shapes: '#' plus 9 digits, e.g. "#987654321", or one leading symbol plus 6 or 7 digits,
	 * e.g. "*123456" or "#1234567". A plain "987654321" matches neither.
	 */
	final static Pattern RPM_PATTERN = Pattern.compile("#[0-9]{9}|[\\*|#][0-9]{6,7}");

	private static final String URL = "http://www.movistar.com.pe/movil/directorio-rpm";

	final static String TAG = RPMFacade.class.toString();

	public static String convertNumber(String numero) throws Exception{
		return convertNumberWS(numero);
	}
	
	public static String convertNumberWS(String numero) throws Exception{

	    String wsURL="http://apidirectoriorpm.serviciosmovistar.com/api/rpm/buscar";
	    // After URL encoding the body is pure ASCII, so the character count used for
	    // Content-length equals its byte count.
	    String urlParameters = "numero=" + URLEncoder.encode(numero, "UTF-8");

	    URL myurl = new URL(wsURL);
	    HttpURLConnection con = (HttpURLConnection) myurl.openConnection();

	    con.setRequestMethod("POST");
	    con.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
	    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");

	    con.setConnectTimeout(5 * 1000);
	    con.setDoOutput(true);
	    con.setDoInput(true);

	    DataOutputStream output = new DataOutputStream(con.getOutputStream());
	    output.writeBytes(urlParameters);
	    output.close();

	    // Any I/O or HTTP failure here propagates out as an exception for the caller to handle.
	    BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
	    StringBuffer sb = new StringBuffer();
	    String s;
	    // Lines are joined without separators, which does not affect JSON parsing.
	    while((s = input.readLine()) != null)
	        sb.append(s);

	    String data = sb.toString();
	    System.out.println(" data: "+data);

	    Gson gson = new Gson();
	    // The reply must be a flat JSON object whose values read as strings; a missing
	    // "Informacion" key makes the method return null.
	    Map<String,String> myMap =  gson.fromJson(data, new TypeToken<Map<String,String>>(){}.getType());

	    System.out.println("\n Resultado : "+myMap.get("Codigo"));

	    input.close();

	    Log.d(TAG, "numero consultado: "+numero+", codigo resultado: "+myMap.get("Codigo")+", informacion: "+myMap.get("Informacion"));
	    return myMap.get("Informacion");
		
	}
	
	/**
	 * Two-step form submission: a GET fetches the page to read the form's action URL and its
	 * hidden formDate token, then a POST sends both with the number. Each request has a 4 s
	 * timeout.
	 */
	public static String convertNumberScraping(String numero) throws Exception{
		long timemilis=System.currentTimeMillis();
		Document doc = Jsoup.connect(URL).timeout(4*1000).get();
		Log.d(TAG, "fin primera consulta: "+(System.currentTimeMillis()-timemilis)+"ms");
		String lurl;
		String lformDate;
		
		lurl=doc.getElementById("_RpmDirectoryPortlet_WAR_rpmdirectoryportlet_fm").attr("action");
		lformDate=doc.getElementsByAttributeValue("name", "_RpmDirectoryPortlet_WAR_rpmdirectoryportlet_formDate").get(0).attr("value");

		timemilis=System.currentTimeMillis();
		Document doc2 = Jsoup.connect(lurl)
				.data("_RpmDirectoryPortlet_WAR_rpmdirectoryportlet_formDate", lformDate)
				.data("_RpmDirectoryPortlet_WAR_rpmdirectoryportlet_number", numero)
				.timeout(4*1000)
				.post();
		Log.d(TAG, "fin segunda    consulta: "+(System.currentTimeMillis()-timemilis)+"ms");
		
		// Scans the message elements: text containing "no disponible" throws, while "No se
		// encontraron resultados" is only logged.
		Elements elements = doc2.getElementsByAttributeValue("class", "small_text");
		for (Element el : elements) {

			if (el.text()!=null
					&& !el.text().contains("Para conocer el")){
				String mensaje = el.text().trim();
				Log.d(TAG, " - elemento . mensaje = "+mensaje);
				if (!"".equals(mensaje)){//el contenido del mensaje es diferente de vacio
					if (mensaje.contains("no disponible")){//para identificar mensaje: "El servicio se encuentra temporalmente fuera de línea"
						Log.d(TAG, "servicio no disponible");
						throw new Exception("Servicio no disponible");
					} else if (mensaje.contains("No se encontraron resultados")){
						Log.d(TAG, "No se encontraron resultados para la búsqueda");
					}
				}
					
			}
	
		}
		
		// Text of every matching element, joined and trimmed; "" when the page shows no number.
		return doc2.getElementsByAttributeValue("class", "control-label number").text().trim();		
	}
	
	/**
	 * GET when params is null, otherwise POST with the pairs form-encoded in UTF-8. The caller
	 * owns the returned stream and must close it.
	 */
	public static InputStream getUrlContent(String url, List<BasicNameValuePair> params)
			throws IOException {

		URL url1 = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) url1.openConnection();

		conn.setDoOutput(params != null);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		conn.setRequestMethod(params == null ? "GET" : "POST");

		conn.setConnectTimeout(5000);

		if (params != null) {
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			wr.write(paramString);
			wr.flush();
			wr.close();
		}

		return conn.getInputStream();
	}
	
	
	/**
	 * matches() requires the whole string to fit RPM_PATTERN, so "#123456 " with a trailing space
	 * fails.
	 */
	public static boolean isRPM(String numero) {
		return RPM_PATTERN.matcher(numero).matches();
	}
	
	/**
	 * Nine digits with a leading 0, e.g. "012345678".
	 */
	public static boolean isFijo(String numero) {
		//el celular tendra el 0 unicamente para el 0KM
		return numero.length() == 9 && numero.startsWith("0") && isNumero(numero);
	}
	
	public static boolean isCelular(String numero) {
		return numero.length() == 9 && isNumero(numero);
	}
	
	private static boolean isNumero(String numero){
		try{
			Long.parseLong(numero);
			return true;
		}catch(NumberFormatException ex){
			return false;
		}
	}

	/**
	 * Example: "+51 987-654-321" is cleaned to "+51987654321" and loses the '+'; with 11 chars
	 * starting "51" it becomes "987654321". "051987654321" (12 chars) also becomes "987654321";
	 * other lengths keep their prefix.
	 */
	public static String removeCodigoPais(String numero) {
		
		// eliminamos los espacios y guiones.
		numero = RPMFacade.cleanNumber(numero);
		
		// eliminamos el codigo del telefono
		if (numero.startsWith("+")) {
			// eliminamos el codigo +
			numero = numero.substring(1);
		}
		if (numero.startsWith("51") && numero.length() == 11) {
			// eliminamos 51
			numero = numero.substring(2);
		} else if (numero.startsWith("051") && numero.length() == 12) {
			// eliminamos 051
			numero = numero.substring(3);
		}
		
		return numero;
	}	

	/**
	 * Example: "987654321" gives true, "012345678" gives false as a landline, and "*123456" gives
	 * true as RPM.
	 */
	public static boolean isCelularOrRPM(String number) {
		// Ningun numero movil o RPM en peru puede comeza con 0
		// ya que no existen 0KM de Fijo.
		return ( ! RPMFacade.isFijo(number)) && 
		       ( RPMFacade.isRPM(number) || RPMFacade.isCelular(number) );
	}
	
	/**
	 * Formateamos el numero retiramos los espacios, guiones
	 */
	public static String cleanNumber(String rawNumber) {
		// Removes whitespace, hyphens and any character in the Unicode General Punctuation and
		// Supplemental Punctuation blocks.
		return rawNumber.replaceAll("[\\s\\-\\u2000-\\u206F\\u2E00-\\u2E7F]", "");
	}


}
