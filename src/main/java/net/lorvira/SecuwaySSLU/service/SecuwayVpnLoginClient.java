/*
 * Logs a user in to a VPN gateway with a hand-built HTTP/1.0 POST. On a matching reply it turns
 * the returned settings into OpenVPN client configuration text. A constructor splits the gateway
 * URL into scheme, host and port, and stores the encrypted or form-encoded credentials for one
 * login style. The matching login method builds the request body, sends it over a TLS or plain
 * socket, reads until the server closes, and hands the reply to parseResponse. parseResponse fills
 * shared fields from key=value lines, and writeVpnConfig assembles them into the text that
 * getConfigResult returns.
 */
package net.lorvira.SecuwaySSLU.service;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.lorvira.SecuwaySSLU.crypto.RsaUtil;
import net.lorvira.SecuwaySSLU.core.ICSOpenVPNApplication;
import net.lorvira.SecuwaySSLU.crypto.AesStringEncoder;

/**
 * The login method called must match the constructor used, because each request builder reads only
 * the fields that constructor filled. For example, loginWithCert after the id/password constructor
 * finds certData null, and the catch turns the resulting exception into the connection-failure
 * message. parseResponse assigns reply fields without clearing them first, so a second login on
 * the same instance keeps any value the new reply does not resend.
 */
public class SecuwayVpnLoginClient {

	/**
	 * Default SSL socket factory, stored by each TLS login before it creates sslSocket.
	 */
	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Socket for the TLS branch of a login; that branch's finally block closes it after the reply
	 * is read.
	 */
	private SSLSocket sslSocket = null;

	/**
	 * Socket for the plain branch; each plain login assigns a new one before connecting.
	 */
	private Socket socket = null;

	/**
	 * Writer set by sendRequest; the plain branches declare a local writer of the same name
	 * instead.
	 */
	private BufferedWriter writer = null;

	/**
	 * Reader set by readResponse; the plain branches shadow it with a local reader.
	 */
	private BufferedReader reader = null;

	/**
	 * The request most recently built, as the characters written to the socket.
	 */
	private char[] requestChars;

	/**
	 * 1024-character chunk buffer that the read loops reuse for each read call.
	 */
	private char[] readBuffer;

	/**
	 * Host part of the URL, resolved with InetAddress.getByName only when a login connects.
	 */
	private String host = "";

	/**
	 * Port as text: "443" or "80" from the scheme unless the URL names one. Integer.parseInt runs
	 * only when connecting, inside the try, so a non-numeric port turns into the
	 * connection-failure message rather than a constructor error.
	 */
	private String port = "";

	/**
	 * request, response를 담는 객체
	 */
	private StringBuffer request, response;

	/**
	 * Text before "://"; only the exact string "https" selects TLS, so any other value, including
	 * "HTTPS", takes the plain path.
	 */
	private String scheme = "";

	/**
	 * 암호화 된 사용자 아이디, 패스워드
	 */
	private String encUserId = "", encUserPw = "";

  /**
   * URL split on "://"; a URL without that separator leaves a single element, and the constructor
   * throws ArrayIndexOutOfBoundsException when it reads index 1.
   */
  private String[] urlParts;

  private boolean useSsl;

  /**
   * Supplies the files directory used in the config and the application object that receives user
   * details; parseResponse casts its application context to ICSOpenVPNApplication.
   */
  private Context appContext;

  /**
   * Reply values filled by parseResponse. All start as "", so a reply that omits a key keeps the
   * default; for example, no protocol line leaves "" and writeVpnConfig writes proto udp.
   */
  private String error = "", tdiFull = "", server = "", vpnWanIp = "", cert = "", key = "";

  private String userInfo = "", protocol = "", rootCert = "", cipher = "", internet = "";

  /**
   * sms 사용여부
   */
  private boolean smsMode;

  /**
   * smsOtp
   */
  private String userSms = "";

  /**
   * addParam holds extra config lines joined by "||"; zip equal to "1" adds comp-lzo.
   */
  private String addParam = "", zip = "";

  /**
   * Idle minutes from the reply; "0" or null adds no inactive line to the config.
   */
  private String idle = "0";

  /**
   * Code, name and department split from the userid reply line and passed on to the application
   * object.
   */
  private String userName = "", userDept = "", userCode = "";

  /**
   * Flattened config plus certificate sections, set only by a successful writeVpnConfig and
   * returned by getConfigResult.
   */
  private String result = "";

  private String sServer = "";

	/**
	 * 웹터널링 전용 접속 여부 (tdifull 1)
	 */
	boolean webTunnelOnly = false;

  /**
   * Certificate data and random number, percent-encoded by formValue in the two constructors that
   * take them; the other constructors leave them null.
   */
  private String certData, randomNum;
  
	/**
	 * Certificate, CA certificate and OCSP URL, percent-encoded and set only by the two
	 * certificate-plus-CA constructors.
	 */
	private String userCert, caCert, ocspUrl;

  /**
   * Device id and MAC, sent as pcid and pcmac when non-null and non-empty. The constructors
   * replace colons in the MAC with dashes, so "AA:BB" becomes "AA-BB".
   */
  private String pcId, pcMac;

  public SecuwayVpnLoginClient( String userId, String userPw, String url, int unused, String pcId, String pcMac,
      Context context ) {

    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );


    AesStringEncoder aesStringEncoder = new AesStringEncoder();

    encUserId = aesStringEncoder.encrypt( userId );
    encUserPw = aesStringEncoder.encrypt( userPw );

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String hostAndPort[] = urlParts[1].split( ":" );

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    // One element means the URL named no port, so the scheme default set above stays.
    if ( hostAndPort.length == 1 )
      host = hostAndPort[0];
    else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }
  }

  // 인증서 + 난수 로그인
  public SecuwayVpnLoginClient( String userId, String cert, String randomNum, String url, String pcId, String pcMac,
      Context context ) {

    // 사용자 정보를 암호화
    AesStringEncoder es = new AesStringEncoder();
    // Constructor for loginWithCert: encrypts only the id, so encUserPw stays "", and stores the
    // certificate and random number through formValue. A null cert or randomNum stays null and
    // makes buildCertLoginRequest throw when it reads the length.
    encUserId = es.encrypt( userId );

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String[] hostAndPort = urlParts[1].split( ":" ); // hostAndPort[0] -> IP
    // hostAndPort[1] -> Port

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    if ( hostAndPort.length == 1 )
      host = hostAndPort[0];
    else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }

    // 사용자 인증서 데이터, 난수
    certData = formValue( cert );
    this.randomNum = formValue( randomNum );

    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );
  }

  // 아이디 비번 + 인증서 + 난수 로그인 생성자
  public SecuwayVpnLoginClient( String userId, String userPw, String cert, String randomNum, String url, String pcId,
      String pcMac, int unused, Context context ) {

    // Constructor for loginPwCert; it is the only one that sets encUserPw together with certData
    // and randomNum.
    AesStringEncoder aesStringEncoder = new AesStringEncoder();

    encUserId = aesStringEncoder.encrypt( userId );
    encUserPw = aesStringEncoder.encrypt( userPw );

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String hostAndPort[] = urlParts[1].split( ":" );

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    if ( hostAndPort.length == 1 ) {
      host = hostAndPort[0];
    } else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }

    // 사용자 인증서 데이터, 난수
    certData = formValue( cert );
    this.randomNum = formValue( randomNum );

    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );
  }

  // 인증서 + CA
  public SecuwayVpnLoginClient( String userId, String userCert, String caCert, String url, String ocspUrl,
      String pcId, String pcMac, Context context ) {

    // Constructor for loginCertCa. userCert, caCert and ocspUrl must be non-null, because
    // buildCertCaRequest reads their lengths to size the body.
    AesStringEncoder es = new AesStringEncoder();
    encUserId = es.encrypt( userId );

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String[] hostAndPort = urlParts[1].split( ":" );

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    // URI 파싱
    if ( hostAndPort.length == 1 ) {
      host = hostAndPort[0];
    } else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }

    // 인증서 및 ca
    this.userCert = formValue( userCert );
    this.caCert = formValue( caCert );
    this.ocspUrl = formValue( ocspUrl );

    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );
  }

  // 아이디 + 비번 + 인증서 + CA
  public SecuwayVpnLoginClient( String userId, String userPw, String userCert, String caCert, String url,
      String ocspUrl, String pcId, String pcMac, Context context ) {

    // Constructor for loginPwCertCa: as the certificate-plus-CA one, with the password encrypted
    // as well.
    AesStringEncoder aesStringEncoder = new AesStringEncoder();
    encUserId = aesStringEncoder.encrypt( userId );
    encUserPw = aesStringEncoder.encrypt( userPw );

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String[] hostAndPort = urlParts[1].split( ":" );

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    // URI 파싱
    if ( hostAndPort.length == 1 ) {
      host = hostAndPort[0];
    } else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }

    // 인증서 및 ca
    this.userCert = formValue( userCert );
    this.caCert = formValue( caCert );
    this.ocspUrl = formValue( ocspUrl );

    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );
  }

  // SMS일때 생성자
  public SecuwayVpnLoginClient( String userId, String userPw, String url, String userSms, String pcId, String pcMac,
      boolean smsMode, Context context ) {

    // Constructor for loginSms. A userPw of "" leaves encUserPw empty, which makes buildSmsRequest
    // choose the body without userpw_rsa; a null userPw throws at equals. The SMS value is
    // encrypted whatever its content, and smsMode selects between the two sets of loginselect
    // values.
    this.pcId = pcId;
    this.pcMac = pcMac;
    appContext = context;

    if ( this.pcMac != null ) this.pcMac = this.pcMac.replaceAll( ":", "-" );

    // 사용자 정보를 암호화
    AesStringEncoder es = new AesStringEncoder();
    encUserId = es.encrypt( userId );

    if ( !userPw.equals( "" ) ) {
      encUserPw = es.encrypt( userPw );
    } else {
      encUserPw = "";
    }

    this.userSms = es.encrypt( userSms );
    this.smsMode = smsMode;

    urlParts = url.split( "://" );
    scheme = urlParts[0];
    String[] hostAndPort = urlParts[1].split( ":" );

    // 스킴이 https인지 확인하여 useSsl을 결정한다.
    if ( scheme.equals( "https" ) ) {
      useSsl = true;
      port = "443";
    } else {
      useSsl = false;
      port = "80";
    }

    // URI 파싱
    if ( hostAndPort.length == 1 ) {
      host = hostAndPort[0];
    } else {
      host = hostAndPort[0];
      port = hostAndPort[1];
    }
  }

  /**
   * 기본 아이디 패스 접속 시
   */
  private char[] buildLoginRequest() {
    // Builds the id/password POST. The headers end with an empty line and the form body follows.
    // Content-Length is counted from the same string pieces that are later appended, so any
    // parameter added to the body must also be added to size. Lines end with "\n" only.
    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    // Fixed parts come to 11 + 12 + 14 + 19 = 56 characters. With a 24-character encrypted id, a
    // 44-character encrypted password and no pc fields, the count is 56 + 68 plus the length of
    // lastParam.
    int size = "userid_rsa=".length() + "&userpw_rsa=".length() + "&loginselect=1".length()
        + "&equip_flag=android".length();
    size += encUserId.length() + encUserPw.length();

    // pcid and pcmac are counted and appended only when non-null and non-empty; the same two tests
    // are repeated below when appending, and both places must stay in step.
    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    // Built once and used for both the count and the body, so the counted text is exactly the
    // appended text.
    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();

    request.append( size + "\n" );
    // The second newline closes the header block; the body starts right after it.
    request.append( "Cache-Contorl: no-cache\n\n" );

    request.append( "userid_rsa=" + encUserId );
    request.append( "&userpw_rsa=" + encUserPw );
    request.append( "&loginselect=1" );
    request.append( "&equip_flag=android" );

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );

    request.append( lastParam );

    // Kept in requestChars as well as being returned.
    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * 아이디, 난수인증서 보낼 경우.
   */
  private char[] buildCertLoginRequest() {
    // Same layout as buildLoginRequest, with cert and rnum in place of the password and
    // loginselect=2. certData and randomNum are already percent-encoded ASCII, so their character
    // counts match what is written.
    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    int size = "userid_rsa=".length() + "&cert=".length() + "&rnum=".length() + "&loginselect=2".length()
        + "&equip_flag=android".length();
    // Throws NullPointerException when certData or randomNum is null, that is, when the
    // constructor used did not set them.
    size += encUserId.length() + certData.length() + randomNum.length();

    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();

    request.append( size + "\n" );
    request.append( "Cache-Contorl: no-cache\n\n" );

    request.append( "userid_rsa=" + encUserId );
    request.append( "&cert=" + certData );
    request.append( "&rnum=" + randomNum );
    request.append( "&loginselect=2" );
    request.append( "&equip_flag=android" );

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );

    request.append( lastParam );

    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * 패스워드, 난수인증서 보낼 경우.
   */
  private char[] buildPwCertRequest() {
    // Id, password, cert and rnum, with loginselect=4; the counting and appending follow the same
    // paired pattern as the other builders.
    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    int size = "userid_rsa=".length() + "&userpw_rsa=".length() + "&cert=".length() + "&rnum=".length()
        + "&loginselect=4".length() + "&equip_flag=android".length();
    size += encUserId.length() + encUserPw.length() + certData.length() + randomNum.length();

    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();
    request.append( size + "\n" );

    request.append( "Cache-Contorl: no-cache\n\n" );

    request.append( "userid_rsa=" + encUserId );
    request.append( "&userpw_rsa=" + encUserPw );
    request.append( "&cert=" + certData );
    request.append( "&rnum=" + randomNum );
    request.append( "&loginselect=4" );
    request.append( "&equip_flag=android" );

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );
    request.append( lastParam );

    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * 아이디, 인증서+CA 경우 request
   */
  private char[] buildCertCaRequest() {
    // Sends usercert, cacert and ocspurl with loginselect=2, the same selector value used by the
    // certificate-and-random-number request.
    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    int size = "userid_rsa=".length() + "&usercert=".length() + "&cacert=".length() + "&ocspurl=".length()
        + "&loginselect=2".length() + "&equip_flag=android".length();

    size += encUserId.length() + userCert.length() + caCert.length() + ocspUrl.length();

    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();
    request.append( size + "\n" );
    request.append( "Cache-Contorl: no-cache\n\n" );

    request.append( "userid_rsa=" + encUserId );
    request.append( "&usercert=" + userCert );
    request.append( "&cacert=" + caCert );
    request.append( "&ocspurl=" + ocspUrl );
    request.append( "&loginselect=2" );
    request.append( "&equip_flag=android" );

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );
    request.append( lastParam );

    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * 아이디, 패스워드 인증서+CA 경우 request
   */
  private char[] buildPwCertCaRequest() {
    // Adds userpw_rsa to the certificate-plus-CA body; loginselect stays 2.
    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    int size = "userid_rsa=".length() + "&userpw_rsa=".length() + "&usercert=".length() + "&cacert=".length()
        + "&ocspurl=".length() + "&loginselect=2".length() + "&equip_flag=android".length();

    size += encUserId.length() + encUserPw.length() + userCert.length() + caCert.length() + ocspUrl.length();

    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();
    request.append( size + "\n" );
    request.append( "Cache-Contorl: no-cache\n\n" );

    request.append( "userid_rsa=" + encUserId );
    request.append( "&userpw_rsa=" + encUserPw );
    request.append( "&usercert=" + userCert );
    request.append( "&cacert=" + caCert );
    request.append( "&ocspurl=" + ocspUrl );
    request.append( "&loginselect=2" );
    request.append( "&equip_flag=android" );

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );
    request.append( lastParam );

    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * Chooses one of four bodies from smsMode and whether encUserPw is empty. With smsMode the
   * selector is 5 when a password is present and 3 when not; without it, 51 and 31. The size
   * ladder tests for non-empty and the body ladder tests for empty, so the two are mirrored and
   * must be changed together.
   */
  private char[] buildSmsRequest() {

    request = new StringBuffer();
    request.append( "POST /client/logincheck_embedded.jsp HTTP/1.0\n" );
    request.append( "Content-Type:application/x-www-form-urlencoded;charset=euc-kr\n" );
    request.append( "Accept-Encoding: binary\n" );
    request.append( "HOST: " + host + ":" + port + "\n" );
    request.append( "Content-Length: " );

    int size;
    if ( smsMode ) {
      if ( !encUserPw.equals( "" ) ) {
        size = "userid_rsa=".length() + "&userpw_rsa=".length() + "&usersms_rsa=".length() + "&loginselect=5".length()
            + "&equip_flag=android".length();

        size += encUserId.length() + encUserPw.length();
      } else {
        size = "userid_rsa=".length() + "&usersms_rsa=".length() + "&loginselect=3".length() + "&equip_flag=android"
            .length();

        size += encUserId.length();
      }
    } else {
      if ( !encUserPw.equals( "" ) ) {

        // Two-digit selectors add one character, so this fixed sum is 11 + 12 + 13 + 15 + 19 = 70,
        // against 69 in the smsMode branch.
        size = "userid_rsa=".length() + "&userpw_rsa=".length() + "&usersms_rsa=".length() + "&loginselect=51".length()
            + "&equip_flag=android".length();

        size += encUserId.length() + encUserPw.length();
      } else {

        size = "userid_rsa=".length() + "&usersms_rsa=".length() + "&loginselect=31".length() + "&equip_flag=android"
            .length();

        size += encUserId.length();
      }
    }

    // usersms_rsa appears in all four bodies, so its value length is added once after the branch.
    size += userSms.length();

    if ( pcId != null && !pcId.equals( "" ) ) {
      size += "&pcid=".length();
      size += pcId.length();
    }
    if ( pcMac != null && !pcMac.equals( "" ) ) {
      size += "&pcmac=".length();
      size += pcMac.length();
    }

    String lastParam = "&evalue=" + RsaUtil.encrypt( "x" );
    size += lastParam.length();
    request.append( size + "\n" );
    request.append( "Cache-Contorl: no-cache\n\n" );

    if ( smsMode ) {
      if ( encUserPw.equals( "" ) ) {
        request.append( "userid_rsa=" + encUserId );
        request.append( "&usersms_rsa=" + userSms );
        request.append( "&loginselect=3" );
        request.append( "&equip_flag=android" );
      } else {
        request.append( "userid_rsa=" + encUserId );
        request.append( "&userpw_rsa=" + encUserPw );
        request.append( "&usersms_rsa=" + userSms );
        request.append( "&loginselect=5" );
        request.append( "&equip_flag=android" );
      }
    } else {
      if ( encUserPw.equals( "" ) ) {
        request.append( "userid_rsa=" + encUserId );
        request.append( "&usersms_rsa=" + userSms ); // 아이디 또는 see만 있고
        // userSms만
        // 있음
        request.append( "&loginselect=31" );
        request.append( "&equip_flag=android" );
      } else {
        request.append( "userid_rsa=" + encUserId );
        request.append( "&userpw_rsa=" + encUserPw );
        request.append( "&usersms_rsa=" + userSms ); // 아이디 및 see 둘다 있고
        // userSms만
        // 있음
        request.append( "&loginselect=51" );
        request.append( "&equip_flag=android" );
      }
    }

    if ( pcId != null && !pcId.equals( "" ) ) request.append( "&pcid=" + pcId );
    if ( pcMac != null && !pcMac.equals( "" ) ) request.append( "&pcmac=" + pcMac );

    request.append( lastParam );

    requestChars = request.toString().toCharArray();

    return requestChars;
  }

  /**
   * Turns the parsed reply fields into OpenVPN client directives in buffer, then flattens them
   * into result. It consumes server and rewrites rootCert, cert, key and addParam in place, so it
   * must run once per parsed reply.
   */
  @SuppressLint ( "NewApi" )
  private boolean writeVpnConfig() {
    StringBuffer buffer = new StringBuffer();

      buffer.append( "client\n" ); // CLIENT 명시
      buffer.append( "dev tun\n" );
      // protocol "0" selects TCP; any other value, including the default "", gives UDP.
      if ( protocol.equals( "0" ) ) {
        buffer.append( "proto tcp\n" );
      } else {
        buffer.append( "proto udp\n" );
      }

      // Each "&&"-separated entry becomes one remote line, so "a 1194&&b 1194" gives two. An empty
      // vpnWanIp still yields one bare "remote " line, because splitting "" returns a single empty
      // element.
      String[] vpnWanIps = vpnWanIp.split( "&&" );
      for ( int i = 0; i < vpnWanIps.length; i++ ) {
        buffer.append( "remote " );
        buffer.append( vpnWanIps[i] );
        buffer.append( "\n" );
      }
      buffer.append( "\nresolv-retry infinite\n" );
      buffer.append( "persist-key\n" );
      buffer.append( "mute-replay-warnings\n\n" );

      String sub = "";

      // server holds '#'-terminated route entries, so "N MASK M#" becomes "route N M". Text after
      // the last '#' is not emitted, and a '#' at index 0 stops the loop because ins must be above
      // zero.
      int ins = this.server.indexOf( "#" );
      while ( ins > 0 ) {
        sub = this.server.substring( 0, ins );
        this.server = this.server.substring( ins + 1, this.server.length() );
        buffer.append( "route " );

        sub = sub.replace( "MASK ", "" );
        buffer.append( sub );
        buffer.append( "\n" );
        ins = this.server.indexOf( "#" );
      }

      if ( !cipher.equals( "" ) ) {
        buffer.append( "cipher " );
        buffer.append( cipher );
        buffer.append( "\n" );
      }

      // Adds a full-tunnel redirect unless internet is "1"; the default "" therefore redirects all
      // traffic.
      if ( !internet.equals( "1" ) ) {
        buffer.append( "redirect-gateway def1\n" );
      }

      buffer.append( "<ca>\n" );
      // Reply values carry line breaks as '|'; replacing them restores the PEM text. The restored
      // text is stored back in the field and reused when result is assembled below.
      rootCert = rootCert.replaceAll( "\\|", "\n" );
      buffer.append( rootCert );

      buffer.append( "</ca>\n" );

      buffer.append( "<cert>\n" );
      cert = cert.replaceAll( "\\|", "\n" );
      buffer.append( cert );
      buffer.append( "</cert>\n" );

      buffer.append( "<key>\n" );
      key = key.replaceAll( "\\|", "\n" );
      buffer.append( key );
      buffer.append( "</key>\n" );

      if ( zip.equals( "1" ) ) {
        buffer.append( "comp-lzo\n" );
      }

      buffer.append( "verb 1\n\n" );

      // Points auth-user-pass at config/ca.crt under the app files directory; this method creates
      // that directory below but writes no file into it.
      buffer.append( "auth-user-pass " + appContext.getFilesDir().getPath() + "/config/ca.crt\n" );
      if ( addParam != null && !addParam.equals( "" ) ) {
        // Extra directives arrive joined by "||", and each one becomes its own line.
        addParam = addParam.replace( "||", "\n" );
        buffer.append( addParam );
      }

      if ( idle != null && !idle.equals( "0" ) ) {
        try {
          // idle is in minutes: "5" gives "inactive 300 30000". A non-numeric value is caught and
          // logged, and the config is still built without the inactive line.
          int idletime = Integer.parseInt( idle );


          buffer.append( "inactive " + idletime * 60 + " " + idletime * 6000 + "\n\n" );

        } catch ( Exception e ) {
          e.printStackTrace();
        }
      }

      File file = null;
      try {
        // mkdir returns false without throwing when the directory already exists, so repeated
        // logins pass through here.
        file = new File( appContext.getFilesDir().getPath() );
        file.mkdir( );
        file = new File( appContext.getFilesDir().getPath() + "/config" );
        file.mkdir( );

        // Config with each newline as '|', followed by "$$" and the root certificate, user
        // certificate and key in newline form. For example, "client\ndev tun\n" starts the result
        // as "client|dev tun|".
        result = buffer.toString( ).replaceAll("\n", "\\|");
        result = result + "$$";
        result = result + rootCert;
        result = result + "$$";
        result = result + cert;
        result = result + "$$";
        result = result + key;

        return true;
      } catch ( Exception e ) {
        e.printStackTrace( );
        return false;
      }
  }

  /**
   * 리턴 값 가공..
   */
  private String parseResponse() {

    // 리턴 값 가공
    StringBuffer sb = response;

    // Keeps only the text from the first "error=" onward, which drops the HTTP status line and
    // headers. An index below 1 means there is no such line, or the reply begins with one, and
    // either case returns the communication-failure message.
    int headerEnd = sb.indexOf( "error=" );
    if ( headerEnd < 1 ) {
      return "통신이 원활하지 않습니다.";
    }

    sb = sb.delete( 0, headerEnd );
    String line = "";
    // Consumes one line per pass. The loop stops at a blank line or when no newline remains, so a
    // last line without a trailing '\n' is never read.
    while ( true ) {
      headerEnd = sb.indexOf( "\n" );
      if ( headerEnd <= 0 ) break;
      line = sb.toString().substring( 0, headerEnd );
      sb = sb.delete( 0, headerEnd + 1 );

      // Splits at the first '=', so a value may itself contain '='. Lines with no '=' or with an
      // empty key are skipped.
      int separator = line.indexOf( "=" );
      if ( separator > 0 ) {
        String key = line.substring( 0, separator );
        String value = line.substring( separator + 1, line.length() );

        if ( key.equals( "error" ) ) {
          error = value;
        } else if ( key.equals( "data" ) ) {
          System.out.println( value );
          // The data value is decrypted with RsaUtil and replaces what is left of the reply. The
          // following lines are read from the decrypted text, and any plain lines after data are
          // dropped.
          value = RsaUtil.decrypt( value );
          sb = new StringBuffer( value );
        } else if ( key.equals( "tdifull" ) ) {
          tdiFull = value;
        } else if ( key.equals( "server" ) ) {
          server = value;
        } else if ( key.equals( "vpnwanip" ) ) {
          vpnWanIp = value;
        } else if ( key.equals( "cert" ) ) {
          cert = value;
        } else if ( key.equals( "key" ) ) {
          this.key = value;
        } else if ( key.equals( "userid" ) ) {
          userInfo = value;

          // "||" separates code, name and dept; an empty name or dept stays empty.
          String[] userFields = userInfo.split( "\\|\\|", -1 );
          // Fewer than three fields throws ArrayIndexOutOfBoundsException out of parseResponse and
          // the calling login method, since neither catches it. For example, "A1||n||d" gives code
          // A1, name n and department d.
          userCode = userFields[0];
          userName = userFields[1];
          userDept = userFields[2];
          ( (ICSOpenVPNApplication) appContext.getApplicationContext() ).setUserInfo( userName, userDept, userCode );
        } else if ( key.equals( "protocol" ) ) {
          protocol = value;
        } else if ( key.equals( "exit" ) ) {

        } else if ( key.equals( "rootcert" ) ) {
          rootCert = value;
        } else if ( key.equals( "cipher" ) ) {
          cipher = value;
        } else if ( key.equals( "internet" ) ) {
          internet = value;
        } else if ( key.equals( "zip" ) ) {
          zip = value;
        } else if ( key.equals( "s_server" ) ) {
          sServer = value;
        } else if ( key.equals( "idle" ) ) {
          idle = value;
        } else if ( key.equals( "addparam" ) ) {
          addParam = value;
        }
      }
    }

    // error "0" with tdifull 1 marks the session logged in and returns "0" without building a
    // config. tdifull 2 builds the OpenVPN config and leaves webTunnelOnly false. Any other tdifull
    // returns "0" with no config. A missing error line leaves error as "", which is returned and
    // is not "0".
    if ( error.equals( "0" ) ) {
      if ( tdiFull.equals( "1" ) ) {
        // 접속성공으로 리턴함.
        webTunnelOnly = true;
        return "0";
      } else if ( tdiFull.equals( "2" ) ) {
        // VPN 접속
        webTunnelOnly = false;
      } else {
        // 그냥 접속성공으로 리턴
        return "0";
      }

      // Only tdifull "2" reaches this point; false means an exception occurred while preparing the
      // config directory or result.
      if ( !writeVpnConfig() ) {
        return "CONFIG 생성에 실패했습니다.";
      } else {
        return "0";
      }
    } else {
      return error;
    }
  }

  /**
   * 접속로직.
   * @return 0 : 접속성공
   *         나머지 # 실패..
   */
  public String login() {

    // Returns "0" on success, otherwise the server's error value or a failure message. The TLS
    // path sets a 30000 ms read timeout and a 10000 ms connect timeout, then completes the
    // handshake and host-name check before any request is written. Both paths read until the
    // server closes the connection. parseResponse runs after the finally blocks, outside the try,
    // so its exceptions reach the caller.
    if ( useSsl ) {
      try {
        // 중계서버가 ssl사용한다면 ssl로 접속!!
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        // A host-name mismatch throws SSLPeerUnverifiedException, which the catch below turns into
        // the SSL failure message.
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildLoginRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        // Close errors are swallowed so they cannot replace the return value chosen above.
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    } else {
		BufferedWriter writer = null;
		BufferedReader reader = null;
      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        // The plain path allows 30000 ms to connect and sets no read timeout, so the read loop
        // waits until the server closes.
        socket.connect( sockaddr, 15000 * 2 );
			// The request is encoded with the platform default charset, while the reply below is
			// decoded as EUC-KR.
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildLoginRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        // read returns -1 only at end of stream, so every chunk up to the close is appended.
        while ( ( count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }
      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

  /**
   * Replaces response with everything read from the TLS socket until end of stream, decoded as
   * EUC-KR. A read that stays idle longer than the socket timeout throws SocketTimeoutException,
   * an IOException.
   */
  public void readResponse( SSLSocket sslSocket ) throws IOException {
    readBuffer = new char[1024];
    reader = new BufferedReader( new InputStreamReader( sslSocket.getInputStream(), "euc-kr" ) );
    response = new StringBuffer();
    int count;
    while ( ( count = reader.read( readBuffer ) ) != -1 ) {
      response.append( readBuffer, 0, count );
    }
  }

  /**
   * Starts the handshake explicitly so the session exists, then checks host against the server
   * certificate with the default host-name verifier of HttpsURLConnection. The socket was
   * connected by address, so this is the step where the host name is compared.
   */
  private void verifyServerHost( SSLSocket sslSocket ) throws IOException {
    sslSocket.startHandshake();
    if ( !HttpsURLConnection.getDefaultHostnameVerifier().verify( host, sslSocket.getSession() ) ) {
      throw new SSLPeerUnverifiedException( host );
    }
  }

  /**
   * Wraps the socket output in a new writer on each call and flushes, so the whole request is sent
   * before readResponse blocks.
   */
  public void sendRequest( SSLSocket sslSocket, char[] chars ) throws IOException {
    writer = new BufferedWriter( new OutputStreamWriter( sslSocket.getOutputStream() ) );
    writer.write( chars );
    writer.flush();
  }

  /**
   * A certificate, CA or random-number value percent-encoded for the form body, where a '+' of
   * Base64 would otherwise be read as a space; null stays null.
   */
  @SuppressWarnings ( "deprecation" )
  private static String formValue( String value ) {
    return value == null ? null : URLEncoder.encode( value );
  }

  /**
   * Same connection steps as login, sending buildCertLoginRequest; certData and randomNum must
   * have been set by a constructor that takes a certificate and a random number.
   */
  public String loginWithCert() {
    if ( useSsl ) {
      try {
        // 중계서버가 ssl사용한다면 ssl로 접속!!
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildCertLoginRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    } else {
		BufferedWriter writer = null;
		BufferedReader reader = null;
      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        socket.connect( sockaddr, 15000 * 2 );
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildCertLoginRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        while ( ( count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }
      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

  /**
   * Same flow as login with buildPwCertRequest; it needs the constructor that takes a password, a
   * certificate and a random number.
   */
  public String loginPwCert() {
    if ( useSsl ) {
      try {
        // 중계서버가 ssl사용한다면 ssl로 접속!!
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildPwCertRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    } else {

		BufferedWriter writer = null;
		BufferedReader reader = null;

      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        socket.connect( sockaddr, 15000 * 2 );
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildPwCertRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        while ( ( count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }

      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

  /**
   * Same flow as login with buildCertCaRequest; userCert, caCert and ocspUrl come from either
   * certificate-plus-CA constructor.
   */
  public String loginCertCa() {
    if ( useSsl ) {
      try {

        // 중계서버가 ssl사용한다면 ssl로 접속!!
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildCertCaRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    }else{

		BufferedWriter writer = null;
		BufferedReader reader = null;

      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        socket.connect( sockaddr, 15000 * 2 );
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildCertCaRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        while ( (count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }
      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

  /**
   * Same flow as login with buildPwCertCaRequest; it needs the id, password, certificate and CA
   * constructor.
   */
  public String loginPwCertCa() {
    if ( useSsl ) {
      try {

        // 중계서버가 ssl사용한다면 ssl로 접속!!
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildPwCertCaRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    } else {
		BufferedWriter writer = null;
		BufferedReader reader = null;
      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        socket.connect( sockaddr, 15000 * 2 );
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildPwCertCaRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        while ( ( count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }
      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

	/**
	 * sms접속요청을 보낸다.
	 */
	public String loginSms() {
    // Same flow as login with buildSmsRequest. Only the SMS constructor sets userSms, so any other
    // constructor leaves it "" and smsMode false, which gives selector 51 or 31.
    if ( useSsl ) {
      try {
        // 중계서버 ssl사용한다면 ssl로 접속..
        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        sslSocket.setTcpNoDelay( true );
        sslSocket.setSoTimeout( 15000 * 2 );

        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );
        sslSocket.connect( sockaddr, 10000 );
        verifyServerHost( sslSocket );

        sendRequest( sslSocket, buildSmsRequest() );
        readResponse( sslSocket );
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.(SSL통신)";
      } finally {
        if ( sslSocket != null ) try {
          sslSocket.close();
        } catch ( Exception e ) {}
      }
    } else {
		BufferedWriter writer = null;
		BufferedReader reader = null;
      try {
        InetAddress inetAddress = InetAddress.getByName( host );
        SocketAddress sockaddr = new InetSocketAddress( inetAddress, Integer.parseInt( port ) );

        socket = new Socket();
        socket.connect( sockaddr, 15000 * 2 );
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        writer.write( buildSmsRequest() );
        writer.flush();

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "euc-kr"));
        readBuffer = new char[1024];
        response = new StringBuffer();
        int count;
        while ( ( count = reader.read( readBuffer ) ) != -1 ) {
          response.append( readBuffer, 0, count );
        }

      } catch ( IOException e1 ) {
        e1.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } catch ( Exception e ) {
        e.printStackTrace();
        return "서버 연결에 실패했습니다.";
      } finally {
			StreamUtil.closeQuietly(writer);
			StreamUtil.closeQuietly(reader);
      }
    }
    return parseResponse();
  }

	/**
	 * config 결과를 얻는다.
	 * 
	 * @return 생성된 config String
	 */
  public String getConfigResult() {
	  // Stays "" until a reply with error "0" and tdifull "2" produces a config; other successful
	  // replies leave it unchanged.
	  return result;
  }

  /**
   * true only after a reply with error "0" and tdifull "1"; a later tdifull "2" reply sets it back
   * to false.
   */
  public boolean isWebTunnelOnly() {
	  return webTunnelOnly;
  }

}
