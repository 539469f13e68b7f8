/*
 * Verifies the passenger's phone number with a Firebase SMS code and then sends them to
 * Loginphoto. onCreate finds the views, reads the phone from the launching intent, requests an SMS
 * code and starts a 20-second countdown, then attaches the code watcher and the resend link. A
 * code of six or more characters, typed or filled in by automatic detection, is paired with the
 * stored verificationId to sign in; on success the Firebase user is deleted and the phone is saved
 * with verify_sms "si". If the countdown ends first, the phone is saved with verify_sms "no" and
 * Loginphoto opens anyway; the resend link returns to Login3.
 */
package teldario.pasajero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import app.prefs.UserPreferences;

import java.util.concurrent.TimeUnit;

public class Verify_phone extends AppCompatActivity {
    private String phone;
    private TextInputLayout input_layout_numero;
    private TextView textvtitulo, textvtexto;
    private EditText editTextCode;
    private UserPreferences ah_sms;

    /**
     * Set to -1 only after sign-in and user deletion both succeed; the countdown's onFinish checks
     * it, so a verified user is not redirected a second time with verify_sms "no".
     */
    private int verifyState=0;
    /**
     * The empty override makes the system Back button do nothing, so the countdown, a successful
     * code or the resend link are the ways off this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Static, so every instance of this activity shares one timer; startCountdown cancels the
     * previous timer before creating a new one.
     */
    static CountDownTimer countDownTimer;

    public void startCountdown(int durationSeconds, TextView txt) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Adds one second to the duration, so for 20 seconds the timer runs 21000 ms, ticking
        // every 1000 ms.
        countDownTimer = new CountDownTimer((durationSeconds*1000)+1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds come from integer division, then minutes and seconds: 75300 ms
                // gives 75 s, shown as 01:15.
                int secondsLeft = (int) (millisUntilFinished / 1000);
                int minutes = secondsLeft / 60;
                int seconds = secondsLeft % 60;
                txt.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                if(verifyState!=-1){
                    txt.setText("");
                    SharedPreferences sharpref = getSharedPreferences("Customer", MODE_PRIVATE);
                    SharedPreferences.Editor e = sharpref.edit();
                    e.putString("phone", phone);
                    e.putString("verify_sms", "no");
                    e.apply(); //or commit
                    // Uses the same three flags as the success path in
                    // signInWithPhoneAuthCredential.
                    Intent ia=new Intent(Verify_phone.this, Loginphoto.class);
                    ia.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    ia.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ia);
                    finish();
                }
            }
        }.start();
    }

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            // verifyVerificationCode pairs the entered code with this id, so the id must arrive
            // before a code is checked.
            verificationId = s;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            //Getting the code sent by SMS
            String code = phoneAuthCredential.getSmsCode();


            //sometime the code is not detected automatically
            //in this case the code will be null
            //so user has to manually enter the code
            if (code != null) {
                // Writing the code into the field fires the TextWatcher from cargarEvents, which
                // starts sign-in for a code of six or more characters; verify_sms "si" is stored
                // here before that sign-in completes.
                editTextCode.setText(code);
                SharedPreferences sharpref = getSharedPreferences("Customer", MODE_PRIVATE);
                SharedPreferences.Editor e = sharpref.edit();
                e.putString("verify_sms", "si");
                e.apply(); //or commit

            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // The error shows under the code field, and the countdown keeps running, so it still
            // ends on Loginphoto with verify_sms "no".
            input_layout_numero.setError("No se pudo enviar el SMS");
        }
    };

    /**
     * Builds a credential from the stored verificationId and the entered code, and passes it to
     * signInWithPhoneAuthCredential.
     */
    private void verifyVerificationCode(String code) {
        //creating the credential
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        //signing the user
        signInWithPhoneAuthCredential(credential);

    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // UI changes happen only in the completion listeners, which run after Firebase answers.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // On each successful sign-in, saveUser gets fixed literal values before
                        // the Firebase user is deleted.
                        if (task.isSuccessful()) {
                            //verification successful we will start the profile activity
                            ah_sms.saveUser("12","usuario","usuario@mail.example", "25/02/2019");

                            // The signed-in Firebase user is deleted right away, and the redirect
                            // happens only if that deletion succeeds. If it fails, nothing more is
                            // saved here and the countdown later takes the verify_sms "no" path.
                            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {

                                    if (task.isSuccessful()) {
                                        // Marks verification as done, so the still-running static
                                        // countdown skips its own redirect in onFinish.
                                        verifyState=-1;
                                        //CREAR FISICAMENTE AL ARCHIVO
                                        SharedPreferences sharpref = getSharedPreferences("Customer", MODE_PRIVATE);
                                        SharedPreferences.Editor e = sharpref.edit();
                                        e.putString("phone", phone);
                                        e.putString("verify_sms", "si");
                                        e.apply(); //or commit
                                        Intent ia=new Intent(Verify_phone.this, Loginphoto.class);
                                        ia.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                        ia.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        ia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(ia);
                                        finish();
                                    }
                                }
                            });


                        } else {
                            //verification unsuccessful.. display an error message
                            editTextCode.setText("");
                            // The setText("") above runs the watcher at once, which sets the
                            // empty-code message; this line runs after it, so the incorrect-code
                            // message is the one left on screen.
                            input_layout_numero.setError("Código Incorrecto");


                        }
                    }
                });
    }

    private void sendVerificationCode(String mobile) {
        // Asks Firebase for an SMS with a 60-second auto-detection timeout, delivering mCallbacks
        // on the main thread so they can update views directly; the 20-second countdown ends
        // before this timeout.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobile, 60, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, mCallbacks);

    }

    private FirebaseAuth mAuth;
    private String verificationId;
    String _code;
    private TextView countdownText,resendSmsText;
    private void cargarIntentAnidado(){
        // cargarobtenerSms reads this phone, so this must run before it.
        phone=getIntent().getStringExtra("phone");
    }
    private void cargarComponentes(){
        mAuth=FirebaseAuth.getInstance();
        editTextCode =findViewById(R.id.editTextCode);
        editTextCode.requestFocus();
        input_layout_numero=findViewById(R.id.input_layout_numero);
        //settetxt
        textvtitulo=findViewById(R.id.txtvtitulo);
        textvtexto=findViewById(R.id.txtvtexto);
        countdownText=findViewById(R.id.textView4);
        resendSmsText=findViewById(R.id.textView3);
        //ocultando teclado por si acaso
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides any open keyboard; showKeyboard brings it back once a partial code is typed.
        imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), 0);
    }
    private void showKeyboard(final View ed){
        // requestFocus returns false when the view can't take focus, and then the keyboard mode is
        // left unchanged.
        if(ed.requestFocus())      // Si puede obtenerlo
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    //OBTENIENDO EL VALOR DE EL MEMSAJE DE TEXTO.
    private void cargarobtenerSms(){
        // ah_sms is created here, so signInWithPhoneAuthCredential relies on this running before
        // any code is checked.
        ah_sms=new UserPreferences(getApplicationContext());
        textvtitulo.setText("Validando "+phone);
        textvtexto.setText(Html.fromHtml("Esperando para detectar automáticamente el SMS enviado al <b> "+phone+"</b>"));
        sendVerificationCode(phone);
        resendSmsText.setText("Enviar  SMS: ");
        startCountdown(20, countdownText);
    }

    //validando los campos rellenados
    private void cargarEvents(){
        editTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change re-reads and trims the field. For example, "1234" shows "Faltan 2
                // dígitos", while a value of six or more characters starts a sign-in attempt on
                // every further change.
                _code = editTextCode.getText().toString().trim();
                if (_code.isEmpty()) {
                    //AQUI SE MUESTRA EL ERROR
                    input_layout_numero.setError("Ingrese el código de 6 dígitos");
                } else {
                    if(_code.length()<6){
                        input_layout_numero.setError("Faltan " + (6-_code.length()) + " dígitos");
                        showKeyboard(editTextCode);
                    }else{
                        input_layout_numero.setErrorEnabled(false);
                        verifyVerificationCode(_code);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        resendSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the shared timer so that its onFinish does not open Loginphoto after
                // this screen closes.
                countDownTimer.cancel();
                Intent ia=new Intent(Verify_phone.this,Login3.class);
                // Turns the number back into local form for Login3, for example "+593991234567"
                // becomes "0991234567".
                ia.putExtra("phone",phone.replace("+593","0"));
                ia.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                ia.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ia);
                finish();

            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        // cargarComponentes and cargarIntentAnidado must come before cargarobtenerSms, which
        // writes to the title views and sends the SMS to phone.
        cargarComponentes();
        cargarIntentAnidado();
        cargarobtenerSms();
        cargarEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
