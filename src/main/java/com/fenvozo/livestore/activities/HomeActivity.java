/*
 * Hosts the home screen and moves the user from it into the web catalogue. Both WebViews load the
 * same asset page: the sport panel with the #home fragment, the catalogue without it. Each WebView
 * gets its own WebBridge, named Android. The catalogue can be opened from the native menu, or from
 * JS through abrirHero and buscarTitulo. Opening it hides the home views, reloads the catalogue
 * page and queues JavaScript that onPageFinished runs once. dispatchKeyEvent lets D-pad up leave
 * the sport panel for the menu when WebBridge.heroAtTop is set.
 */
package com.fenvozo.livestore.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.WebBridge;

import org.json.JSONObject;

/** Home: menu nativo, painel web (sport_webview) e, escondido, o WebView do catálogo */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String PAGE = "file:///android_asset/index.html";

    /** View que recebe o foco quando o catálogo é fechado */
    public static int lastFocusedId;

    private WebView sportWebView;
    private WebView catalogWebView;
    /** JavaScript a executar quando o catálogo terminar de carregar */
    private String pendingJs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sportWebView = setUp(R.id.sport_webview);
        catalogWebView = setUp(R.id.catalog_webview);
        catalogWebView.setWebViewClient(new WebViewClient() {
            // The queued script needs the loaded page, so it waits for the load to finish;
            // clearing it keeps later loads of the page from repeating it.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pendingJs != null) view.evaluateJavascript(pendingJs, null);
                pendingJs = null;
            }
        });
        sportWebView.loadUrl(PAGE + "#home");
        findViewById(R.id.ly_live).setOnClickListener(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView setUp(int id) {
        WebView view = findViewById(id);
        view.getSettings().setJavaScriptEnabled(true);
        // Each WebView gets a separate WebBridge built with this activity and that view.
        view.addJavascriptInterface(new WebBridge(this, view), "Android");
        return view;
    }

    @Override
    public void onClick(View v) {
        // Records the clicked menu entry in lastFocusedId; a null script opens the catalogue page
        // with nothing queued.
        lastFocusedId = v.getId();
        openCatalog(null);
    }

    /** Chamado pelo JS (fora da UI thread): abre o item no catálogo */
    public void abrirHero(String json) {
        // JSONObject.quote wraps the text as a JS string literal with its quotes escaped: for
        // {"id":1} the script becomes abrirItem("{\"id\":1}");.
        runOnUiThread(new OpenRunnable("abrirItem(" + JSONObject.quote(json) + ");"));
    }

    /** Chamado pelo JS (fora da UI thread): busca o título no catálogo */
    public void buscarTitulo(String title) {
        runOnUiThread(new OpenRunnable("buscar(" + JSONObject.quote(title) + ");"));
    }

    private void openCatalog(String js) {
        // pendingJs is set before loadUrl so that this load's onPageFinished finds it; the page is
        // reloaded on every open.
        pendingJs = js;
        findViewById(R.id.ly_home).setVisibility(View.GONE);
        sportWebView.setVisibility(View.GONE);
        catalogWebView.setVisibility(View.VISIBLE);
        catalogWebView.loadUrl(PAGE);
        catalogWebView.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only an up press while the sport panel has focus and WebBridge.heroAtTop is set is
        // taken. It is consumed, so the page never sees it; every other key goes the normal way.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && WebBridge.heroAtTop && sportWebView.isFocused()) {
            findViewById(R.id.ly_live).requestFocus();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Abre o catálogo vindo do painel web e entrega o JS à página */
    private class OpenRunnable implements Runnable {

        private String js;

        OpenRunnable(String js) {
            this.js = js;
        }

        @Override
        public void run() {
            // The sport panel is marked as the view to refocus, since this path starts from the
            // web panel, not the menu.
            lastFocusedId = R.id.sport_webview;
            openCatalog(js);
        }
    }
}
