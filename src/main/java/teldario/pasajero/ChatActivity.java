/*
 * A chat screen through which a customer exchanges messages about one order. It reads the order id
 * from the launching intent and the token and customer id from shared preferences. onCreate must
 * run first: it creates the Volley queue, binds the views and sets up the list before onStart
 * triggers the first read. Sending goes through SendMessageTask, which queues a POST; a success
 * reply clears the input and starts ReadMessagesTask, which refetches the whole conversation into
 * the static chatMessages list that the adapter displays. Other code reaches the live screen
 * through getInstance to call refreshChat or loadMessagesOnUiThread.
 */
package teldario.pasajero;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import data.model.ChatMessage;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import teldario.Adapter.ChatAdapter;
import teldario.utils.MessageDialogActivity;

public class ChatActivity extends AppCompatActivity {


    private EditText messageInput;
    private ImageView sendButton;
    private TextView callButton;
    private TextView driverNameText;
    LinearLayoutManager layoutManager;
    private String token;
    private Boolean pendingFlag = Boolean.FALSE;
    private ImageView quickReplyButton1, quickReplyButton2, quickReplyButton3, quickReplyButton4;
    private String customerId;
    private ImageView driverImage, menuButton;

    /**
     * Created in initTextToSpeech and released in onDestroy.
     */
    private TextToSpeech textToSpeech;
    /**
     * Created in onCreate and stopped in onDestroy; both tasks add their requests here, so neither
     * may run before onCreate.
     */
    private RequestQueue requestQueue;

    /**
     * Returns the screen created most recently, because onCreate sets instance. It is null until
     * the first onCreate, and again once that screen is destroyed.
     */
    public static ChatActivity getInstance() {
        return instance;
    }

    /**
     * Static, so it outlives the screen object; onDestroy clears it only while it still points to
     * that screen.
     */
    private static ChatActivity instance;

    /**
     * bindViews also assigns this field with findViewById, so it is set even without the
     * ButterKnife binding.
     */
    @BindView(R.id.chat_lv)
    RecyclerView mRecyclerView;

    /**
     * Static and handed to ChatAdapter as the same object, so ReadMessagesTask must clear and
     * refill it in place; assigning a new list would leave the adapter showing the old one. Being
     * static, its contents are shared by every screen instance until the next successful read.
     */
    private static ArrayList<ChatMessage> chatMessages = new ArrayList<>();

    ChatAdapter chatAdapter;

    private String orderId;

    /**
     * orderId stays null when the intent carries no orderId extra; the value is then sent as the
     * id field of both requests.
     */
    private void loadOrderId() {
        try {
            orderId = getIntent().getStringExtra("orderId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The token comes from the ah_firebase file and the customer id from Customer, each null when
     * absent. The requests read these fields when Volley sends them, so they must be loaded before
     * any task runs.
     */
    private void loadSessionPrefs() {
        token = getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("token", null);

        SharedPreferences file = getSharedPreferences("Customer", MODE_PRIVATE);
        customerId = file.getString("id", null);
    }

    // Use this method for set the click listeners ...
    private void setListeners() {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callDriver();
            }
        });

        // Each quick reply disables itself and greys its background so it can't be sent twice
        // while in flight; ReadMessagesTask.onPostExecute re-enables all four, so after a failed
        // send the button stays off until the next read.
        quickReplyButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quickReplyButton1.setEnabled(false);
                quickReplyButton1.setBackgroundResource(R.drawable.buttonroundeddisable);
                new SendMessageTask("¿En qué tiempo llega?").execute();
            }
        });

        quickReplyButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quickReplyButton2.setEnabled(false);
                quickReplyButton2.setBackgroundResource(R.drawable.buttonroundeddisable);
                new SendMessageTask("Un momento por favor, estoy en camino").execute();
            }
        });

        quickReplyButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quickReplyButton3.setEnabled(false);
                quickReplyButton3.setBackgroundResource(R.drawable.buttonroundeddisable);
                new SendMessageTask("Está bien").execute();
            }
        });

        quickReplyButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quickReplyButton4.setEnabled(false);
                quickReplyButton4.setBackgroundResource(R.drawable.buttonroundeddisable);
                new SendMessageTask("Muchas gracias").execute();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // An empty or blank input sends no text: the button is the microphone and starts speech
        // recognition (request 100). The button stays off after sending until the text changes again.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(messageInput.getText().toString().trim().length() > 0) {
                    sendButton.setEnabled(false);
                    new SendMessageTask(messageInput.getText().toString().trim()).execute();
                } else {
                    Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es");
                    // The recognised text comes back through onActivityResult under the same
                    // request code 100.
                    startActivityForResult(speech, 100);
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit re-enables the button, including the setText("") done after a
                // successful send, which is how the send button comes back on.
                sendButton.setEnabled(true);
                // The icon follows the trimmed text, as the click handler does: send icon when it
                // has content, microphone when blank.
                if(messageInput.getText().toString().trim().length() > 0) {
                    // The themed getDrawable overload exists only from Lollipop on, so older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_chat));
                    } else {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_chat, getApplicationContext().getTheme()));
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_microphone));
                    } else {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_microphone, getApplicationContext().getTheme()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The engine starts asynchronously and onInit reports the result later. An unsupported or
     * missing language is only logged, and the progress listener is still attached.
     */
    private void initTextToSpeech() {
        // TTS object
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    // Setting speech Language
                    int result = textToSpeech.setLanguage(Locale.ROOT);
                    // If your device doesn't support language you set above
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "The Language is not supported!");
                    }
                    // The listener only logs start, done and error for each utterance.
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String arg0) {
                            Log.d("TextToSpeech", "On Done");
                        }

                        @Override
                        public void onError(String arg0) {
                            Log.d("TextToSpeech", "On Error");
                        }

                        @Override
                        public void onStart(String arg0) {
                            Log.d("TextToSpeech", "On Start");
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Use this method for get the references of the views
    private void bindViews() {
        // Must run before loadDriverInfo, setListeners and setupRecyclerView, which all use these
        // fields.
        sendButton = findViewById(R.id.send);
        driverImage = findViewById(R.id.image_driver);
        menuButton = findViewById(R.id.imagemenu);
        callButton = findViewById(R.id.imagecall);
        messageInput = findViewById(R.id.message);
        mRecyclerView = findViewById(R.id.chat_lv);
        driverNameText = findViewById(R.id.tv1);
        quickReplyButton1 = findViewById(R.id.btns1);
        quickReplyButton2 = findViewById(R.id.btns2);
        quickReplyButton3 = findViewById(R.id.btns3);
        quickReplyButton4 = findViewById(R.id.btns4);
    }

    private void setupRecyclerView() {
        // Stacking from the end keeps the newest messages at the bottom, next to the input.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        chatAdapter =
                new ChatAdapter(mRecyclerView,
                        ChatActivity.this,
                        chatMessages);
        mRecyclerView.setAdapter(chatAdapter);
    }

    /**
     * Driver details come from ratting_* keys, defaulting to empty strings. Only the name is
     * shown; the photo URL, built from the link and photodriver strings plus the file name, is
     * only logged.
     */
    private void loadDriverInfo() {
        String vehicleNumber = getSharedPreferences("Customer", MODE_PRIVATE).getString("ratting_vehicle_no", "");
        String driverName = getSharedPreferences("Customer", MODE_PRIVATE).getString("ratting_driver_name", "");
        String driverImg = getSharedPreferences("Customer", MODE_PRIVATE).getString("ratting_image", "");

        String driverImageUrl = getResources().getString(R.string.link) + getResources().getString(R.string.photodriver) + driverImg;

        driverNameText.setText(driverName);

        Log.d("photo", driverImageUrl);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable dr = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            dr.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(dr);
            Spannable text = new SpannableString("rutaclara Conductor");
            final ForegroundColorSpan fcsBlack = new ForegroundColorSpan(Color.BLACK);
            // Each span covers the whole title: "rutaclara Conductor" is 9 + 1 + 9 = 19
            // characters, hence the end index 19.
            text.setSpan(new RelativeSizeSpan(0.9f), 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(fcsBlack, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spannable subtittle = new SpannableString("V.1.0 | " + getSharedPreferences("Customer", MODE_PRIVATE).getString("DriverVehiclePlate", ""));
            // The subtitle is "V.1.0 | " (5 + 3 = 8 characters) plus the plate, so the span ends
            // at its full length; for a plate ABC123 that is 5 + 6 + 3 = 14.
            subtittle.setSpan(new RelativeSizeSpan(0.9f), 0, 5 + getSharedPreferences("Customer", MODE_PRIVATE).getString("DriverVehiclePlate", "").length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtittle.setSpan(fcsBlack, 0, 5 + getSharedPreferences("Customer", MODE_PRIVATE).getString("DriverVehiclePlate", "").length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
            actionBar.setSubtitle(subtittle);
        }
    }

    /**
     * Updates the security provider through Google Play services; any failure is swallowed, so the
     * request is still sent.
     */
    private void installSslProvider() {
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends one message. doInBackground only builds and enqueues the request; Volley delivers the
     * reply later on the main thread, which is why the listeners may touch views.
     */
    class SendMessageTask extends AsyncTask<Void, Void, Void> {

        String message;

        public SendMessageTask(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {

            // KitKat and earlier get the provider update before the HTTPS request is built.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                installSslProvider();
            }

            String sendMessageUrl = getString(R.string.link) + getString(R.string.servicepath) + "send_message_customer_to_driver.php";
            Request<String> sendMessageRequest = new StringRequest(Request.Method.POST, sendMessageUrl,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            Log.e("Response", response);
                            try {
                                JSONObject jObj = new JSONObject(response);

                                String type = jObj.getString("type");
                                String message = jObj.getString("message");

                                // Clearing the input fires the TextWatcher, which re-enables the
                                // send button and turns it back into the microphone; the reread
                                // then shows the sent message as the server stores it.
                                if (type.equals("success")) {
                                    messageInput.setText("");
                                    new ReadMessagesTask().execute();

                                } else {
                                    // Any other type shows the server's own type and message in an
                                    // alert; the input keeps its text and the send button stays
                                    // off.
                                    MessageDialogActivity md = new MessageDialogActivity();
                                    md.showAlert(ChatActivity.this, type, message);
                                }

                            } catch (JSONException e) {

                                // A reply that is not JSON or lacks type or message is only
                                // logged; the input and buttons stay as they are.
                                e.printStackTrace();
                            }
                        }

                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            // The raw error is shown first, then a Spanish hint: a connectivity
                            // one for timeout, no-connection and network errors, a generic one for
                            // anything else.
                            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                Toast.makeText(getApplicationContext(), "Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
            ) {
                @Override
                public String getBodyContentType() {
                    // Volley's default form-encoded type, which carries the getParams fields.
                    return super.getBodyContentType();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Each request carries the stored token as a bearer credential.
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // The form fields name the order and customer and add the app version and OS
                    // strings from resources.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("message", SendMessageTask.this.message);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;

                }
            };

            // DefaultRetryPolicy gets a 0 ms initial timeout, at most one retry and a backoff
            // multiplier of 1.0.
            sendMessageRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0f));
            requestQueue.add(sendMessageRequest);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Dials ratting_phone directly with ACTION_CALL. From API 23 the CALL_PHONE permission is
     * checked at run time; if it is not granted it is requested under code 101 and this call
     * returns without dialling. Older versions rely on the install-time grant. Failures starting
     * the call are only printed.
     */
    public void callDriver() {
        SharedPreferences file = getSharedPreferences("Customer", MODE_PRIVATE);
        String driverPhone = file.getString("ratting_phone", "");

        try {
            Intent intent;
            if (Build.VERSION.SDK_INT > 22) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 101);
                    return;
                } else {
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + driverPhone));
                }
            } else {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + driverPhone));
            }
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refetches the whole conversation through ReadMessagesTask. It must be called on the main
     * thread, because an AsyncTask has to be started there; from other threads use
     * loadMessagesOnUiThread.
     */
    public void refreshChat(String message) {
        new ReadMessagesTask().execute();
    }

    /**
     * Fetches the full conversation and replaces chatMessages with it. As with sending, only the
     * enqueue happens in the background, so onPostExecute runs right after queueing, before the
     * reply arrives.
     */
    class ReadMessagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                installSslProvider();
            }

            String readMessageUrl = getString(R.string.link) + getString(R.string.servicepath) + "read_message_customer.php";
            Request<String> readMessageRequest = new StringRequest(Request.Method.POST, readMessageUrl,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            Log.e("Response22", response);
                            try {
                                JSONObject jObj = new JSONObject(response);

                                String type = jObj.getString("type");
                                String message = jObj.getString("message");

                                if (type.equals("success")) {

                                    // A successful read marks pending messages as seen by storing
                                    // "0" under msjpending in Customer prefs.
                                    getSharedPreferences("Customer", MODE_PRIVATE).edit().putString("msjpending", "0").apply();

                                    JSONArray chat = jObj.getJSONArray("chat");

                                    // The list is emptied in place before parsing, so a reply with
                                    // an empty chat array leaves the screen empty.
                                    chatMessages.clear();

                                    if (null != chatAdapter) {
                                        chatAdapter.notifyDataSetChanged();
                                    }

                                    for (int i = 0; i < chat.length(); i++) {

                                        // An entry is added only after all five fields parse; a
                                        // malformed one is logged and skipped. For three entries
                                        // where the second lacks created_at, the list ends with
                                        // entries one and three.
                                        ChatMessage chatMessage = new ChatMessage();

                                        try {
                                            JSONObject obj = chat.getJSONObject(i);

                                            chatMessage.setId(obj.getInt("id"));
                                            chatMessage.setType(obj.getString("type"));
                                            chatMessage.setSender(obj.getString("sender"));
                                            chatMessage.setMessage(obj.getString("message"));
                                            chatMessage.setCreatedAt(obj.getLong("created_at"));
                                            chatMessages.add(chatMessage);
                                            Log.d("prueba22", chatMessages.toString());
                                        } catch (JSONException e) {
                                            Log.d("error_ojo_2", response);
                                            e.printStackTrace();
                                        }

                                    }
                                    Log.d("ordertaxi", "3");

                                    Log.d("ordertaxi", "4");

                                    chatAdapter
                                            .notifyDataSetChanged();
                                    // Scrolls to the last index, count - 1, so 12 messages land on
                                    // position 11.
                                    mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);

                                } else {
                                    // Any other type shows the server's own type and message, and
                                    // the list keeps whatever it held.
                                    MessageDialogActivity md = new MessageDialogActivity();
                                    md.showAlert(ChatActivity.this, type, message);
                                }

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                Toast.makeText(getApplicationContext(), "Verifique su conexión a internet", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    // -1 asks for the whole conversation
                    params.put("last_chat_id", "-1");
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };

            readMessageRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0f));
            requestQueue.add(readMessageRequest);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This is where the quick replies come back on, all four together, once the read is
            // queued rather than when its reply arrives.
            quickReplyButton1.setEnabled(true);
            quickReplyButton1.setBackgroundResource(R.drawable.buttonroundedenable);
            quickReplyButton2.setEnabled(true);
            quickReplyButton2.setBackgroundResource(R.drawable.buttonroundedenable);
            quickReplyButton3.setEnabled(true);
            quickReplyButton3.setBackgroundResource(R.drawable.buttonroundedenable);
            quickReplyButton4.setEnabled(true);
            quickReplyButton4.setBackgroundResource(R.drawable.buttonroundedenable);
        }
    }

    public void loadMessagesOnUiThread() {
        // Lets code on any thread trigger a read, since ReadMessagesTask has to be started on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ReadMessagesTask().execute();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records in Customer prefs that the chat is open, then refetches so that messages which
        // came in while the screen was hidden appear.
        getSharedPreferences("Customer", MODE_PRIVATE).edit().putBoolean("Chat", true).apply();
        loadMessagesOnUiThread();
    }

    public void goToRequestOrder() {
        // Opens RequestOrder as a new activity and closes the chat; unlike onBackPressed it sets
        // no CLEAR_TOP flag.
        Intent intent = new Intent(this, RequestOrder.class);
        startActivity(intent);
        finish();
    }

    public void keepScreenAwake() {
        // Keep screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100: {
                // Takes the first, best-ranked result and puts it in the input, which fires the
                // TextWatcher and swaps the icon. It then sends it at once without waiting for the
                // user.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    messageInput.setText(result.get(0));
                    new SendMessageTask(messageInput.getText().toString().trim()).execute();
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, RequestOrder.class);
        // CLEAR_TOP brings an existing RequestOrder forward and closes any screens above it, so
        // the chat does not stay in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // instance is set before the queue and views exist, so a caller using getInstance during
        // the rest of onCreate would meet fields that are still null.
        instance = ChatActivity.this;
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // The action bar is hidden here; setupActionBar still styles it, so its title shows only
        // if the bar is shown again.
        getSupportActionBar().hide();

        loadSessionPrefs();

        keepScreenAwake();

        loadOrderId();

        // Views must be bound before driver info, listeners and the list setup use them.
        bindViews();

        loadDriverInfo();
        initTextToSpeech();
        setListeners();
        setupRecyclerView();
        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue and releases the speech engine. instance is cleared only while it still
        // points here, so destroying an older screen after a newer onCreate keeps the newer
        // reference.
        requestQueue.stop();
        textToSpeech.shutdown();
        if (instance == this) {
            instance = null;
        }
    }
}
