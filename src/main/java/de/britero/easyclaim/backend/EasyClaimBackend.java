/*
 * Talks to the claim server over HTTP with OkHttp, implementing each Backend call as one
 * synchronous request that blocks until the response arrives. Each call starts from the shared
 * field set built by createDefaultParams, adds its own fields, targets serverUrl plus a per-call
 * path, and hands the request to requestJson, which executes it and parses the body into a
 * JSONObject. The methods then read the server's answer from a Result or Succeeded field. Failures
 * surface as unchecked BackendIOException or BackendParseException.
 */
package de.britero.easyclaim.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.britero.easyclaim.EasyClaimConstants;
import de.greenrobot.MyLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyClaimBackend implements Backend
{
    /**
     * One client serves all three calls; the constructor sets only its connect timeout.
     */
    private final OkHttpClient client;
    private final String appVersion;
    private final String serverUrl;
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    /**
     * The version is formatted as versionName/versionCode, e.g. "2.1/21"; if the package lookup
     * fails it stays "unknown" and creation still succeeds.
     */
    public static EasyClaimBackend create(Context context)
    {
        String appVersion = "unknown";
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = String.format("%s/%s", packageInfo.versionName, packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MyLog.e("Can't get app version", e);
        }
        // The system property easyclaim.serverUrl points the app at another server.
        return new EasyClaimBackend(appVersion, System.getProperty("easyclaim.serverUrl", EasyClaimConstants.SERVER_URL));
    }

    public EasyClaimBackend(String appVersion, String serverUrl)
    {
        client = new OkHttpClient();
        this.appVersion = appVersion;
        this.serverUrl = serverUrl;
        // TIMEOUT is read as milliseconds here; read and write timeouts keep the client defaults.
        client.setConnectTimeout(EasyClaimConstants.TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one multipart form with the default fields, claim fields and JPEG parts, and returns
     * the transaction id from Result, or null when Result is empty or absent, since optString
     * yields an empty string for a missing key.
     */
    @Override
    public String uploadData(UploadParams params, UploadPictures uploadPictures)
    {
        Map<String, Object> paramsMap = createDefaultParams();
        paramsMap.put("damagenumber", params.getClaimNumber());
        paramsMap.put("email", params.getEmail());
        paramsMap.put("mileage", params.getMileage());


        // The VIN is always sent empty
        paramsMap.put("vin", "");
        // A missing token is sent as an empty field rather than left out, because the loop below
        // drops null values.
        String notificationToken = params.getNotificationToken();
        if (notificationToken == null)
        {
            notificationToken = "";
        }
        paramsMap.put("notificationtoken", notificationToken);



        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // HashMap order is unspecified, so form fields go out in no fixed order; entries whose
        // value is null are logged and omitted.
        for (Map.Entry<String, Object> param : paramsMap.entrySet())
        {
            String key = param.getKey();
            Object value = param.getValue();
            if (value != null)
            {
                multipartBuilder.addFormDataPart(key, value.toString());
            } else
            {
                MyLog.w("No value for: " + key);
            }
        }


        // Pictures are optional; with null, only the form fields are sent.
        if (uploadPictures != null)
        {
            for (int i = 0; i < uploadPictures.getPictures().size(); i++)
            {
                // Part names are 1-based: the picture at list index 2 becomes IMAGENAME_PREFIX + 3
                // with file name IMAGENAME_PREFIX + "3.jpg".
                int imageIndex = i + 1;
                byte[] imageData = uploadPictures.getPictures().get(i);
                String name = EasyClaimConstants.IMAGENAME_PREFIX + imageIndex;
                String filename = name + ".jpg";
                multipartBuilder.addFormDataPart(name, filename, RequestBody.create(MEDIA_TYPE_JPEG, imageData));
            }

            // Spin pictures are named by their map key, not by position, so key 5 becomes
            // IMAGE_SPINPREFIX + 5 however many entries there are.
            for (Map.Entry<Integer, byte[]> entry : uploadPictures.getSpinPicture().entrySet())
            {
                byte[] imageData = entry.getValue();
                String name = EasyClaimConstants.IMAGE_SPINPREFIX + entry.getKey();
                String filename = name + ".jpg";
                multipartBuilder.addFormDataPart(name, filename, RequestBody.create(MEDIA_TYPE_JPEG, imageData));
            }

        }
        RequestBody requestBody = multipartBuilder
                .build();

        Request request = new Request.Builder()
                .url(serverUrl + EasyClaimConstants.UPLOAD_PATH)
                .post(requestBody)
                .build();
        JSONObject json = requestJson(request);
        String transactionId = json.optString("Result");
        if (!TextUtils.isEmpty(transactionId))
        {
            // Removes every double quote, so a Result of 7f3 wrapped in quotes becomes 7f3.
            transactionId = transactionId.replaceAll("[\"]", "");
        } else
        {
            transactionId = null;
        }

        return transactionId;
    }

    /**
     * The Result field holds a JSON document encoded as a string, so it is parsed a second time
     * here; when Result is the literal text null, resultJson stays null and the method returns
     * null.
     */
    @Override
    public TransactionInfo getTransactionInfo(String transactionId)
    {
        // GET_ESTIMATE_PATH is a format string taking the transaction id followed by a fixed name.
        String url = serverUrl + String.format(EasyClaimConstants.GET_ESTIMATE_PATH, transactionId, "ExampleInsurance");
        Request request = new Request.Builder()
                .url(url)
                .build();
        JSONObject json = requestJson(request);

        JSONObject resultJson = null;
        try
        {
            String resultString = json.optString("Result");
            if ((resultString != null) && !resultString.equals("null"))
            {
                resultJson = new JSONObject(resultString);
            }
        }
        catch (JSONException e)
        {
            throw new BackendParseException("Can't parse response from server", e);
        }

        TransactionInfo info = null;
        if (resultJson != null)
        {
            String damageSum = resultJson.optString("DamageSum");
            String reportContentBase64 = resultJson.optString("ReportContent");
            byte[] pdfBytes = null;
            // Report bytes are decoded only when ReportContent is present; otherwise they stay
            // null.
            if (!TextUtils.isEmpty(reportContentBase64))
            {
                pdfBytes = Base64.decode(reportContentBase64, Base64.DEFAULT);
            }

            // A missing State becomes -1, which fromCode maps to null, as it does any code not
            // listed in TransactionState.
            int stateInt = resultJson.optInt("State", -1);
            TransactionState state = TransactionState.fromCode(stateInt);

            info = new TransactionInfo(damageSum, pdfBytes, state);

        }
        return info;
    }

    /**
     * Posts the decision as a URL-encoded form and returns the Succeeded flag, treating a missing
     * flag as false; transport and parse failures throw instead of returning false.
     */
    @Override
    public boolean postTransactionDecision(String transactionId, TransactionDecision decision)
    {
        Map<String, Object> params = createDefaultParams();
        params.put("TransactionId", transactionId);
        // The enum's numeric code is sent, e.g. REPAIR as 2.
        params.put("DecisionState", decision.code);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            builder.add(entry.getKey(), entry.getValue().toString());
        }

        Request request = new Request.Builder()
                .url(serverUrl + EasyClaimConstants.POST_DECISION_PATH)
                .post(builder.build())
                .build();
        return requestJson(request).optBoolean("Succeeded", false);
    }

    /**
     * Throws BackendIOException when the call fails, when the status is outside 200-299 (what
     * isSuccessful checks), or when the body can't be read, and BackendParseException when the
     * body isn't a JSON object, e.g. a bare JSON array.
     */
    private JSONObject requestJson(Request request)
    {
        Response response;
        try
        {
            response = client.newCall(request).execute();
        }
        catch (IOException e)
        {
            throw new BackendIOException("Can't post request", e);
        }
        if (!response.isSuccessful())
        {
            throw new BackendIOException("Unexpected code " + response);
        } else
        {
            String body;
            try
            {
                body = response.body().string();
            }
            catch (IOException e)
            {
                throw new BackendIOException("Can't read response body", e);
            }
            try
            {
                return new JSONObject(body);
            }
            catch (JSONException e)
            {
                throw new BackendParseException("Can't parse response from server", e);
            }
        }
    }

    /**
     * Builds a fresh mutable map on each call, so each request can add its own fields without
     * affecting other requests; values are turned into strings with toString only when the form is
     * built.
     */
    private Map<String, Object> createDefaultParams()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("Cookie", "name=value;");
        params.put("insurancename", "ExampleInsurance");
        params.put("version", appVersion);
        params.put("username", "example-user");
        params.put("password", "YOUR_PASSWORD");
        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        return params;
    }

}
