/*
 * Asks the order server for an order for a payment. getOrder turns the PayParams into a form body,
 * posts it and maps the JSON answer to a U8Order, while encode makes each text field fit the form.
 * Network errors, JSON errors and a non-1 state are logged under the U8SDK tag. A status other
 * than 200 returns null without a log line.
 */
package com.lorrafen.game.order;

import android.util.Log;

import com.u8.sdk.PayParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class U8OrderUtils {

    /**
     * Posts the pay parameters to the order server, which answers
     * {"state":1,"data":{"orderID":…,"extension":…}}.
     *
     * @return the order, or null on any failure
     */
    public static U8Order getOrder(String url, PayParams params) {
        try {
            // Text fields go through encode, so a null becomes an empty value and characters such
            // as & or = cannot break the form. For example, "Gold & Gems" is sent as
            // "Gold+%26+Gems". Numeric fields are appended as their decimal text.
            String body = "productID=" + encode(params.getProductId())
                    + "&productName=" + encode(params.getProductName())
                    + "&productDesc=" + encode(params.getProductDesc())
                    + "&price=" + params.getPrice()
                    + "&buyNum=" + params.getBuyNum()
                    + "&coinNum=" + params.getCoinNum()
                    + "&serverID=" + encode(params.getServerId())
                    + "&serverName=" + encode(params.getServerName())
                    + "&roleID=" + encode(params.getRoleId())
                    + "&roleName=" + encode(params.getRoleName())
                    + "&roleLevel=" + params.getRoleLevel()
                    + "&vip=" + encode(params.getVip())
                    + "&notifyUrl=" + encode(params.getPayNotifyUrl())
                    + "&extension=" + encode(params.getExtension());
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The call blocks its thread for the whole exchange, with up to 10 s allowed for the
            // connect and for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8. getInt throws when state is missing or not a number,
            // and the catch turns that into null.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            if (json.getInt("state") != 1) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");
            // orderID is required, since getString throws without it. A missing extension becomes
            // "".
            return new U8Order(data.getString("orderID"), data.optString("extension", ""));
        } catch (Exception e) {
            Log.e("U8SDK", "getOrder failed: " + e);
            return null;
        }
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        // Null maps to the empty string, so an unset parameter is still sent as "name=".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
