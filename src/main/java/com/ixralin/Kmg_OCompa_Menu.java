/*
 * Purchase order submenu. onCreate gives four buttons a common style through the shared kmg_Global
 * instance. The public methods taking a View, the signature Android uses for layout click
 * handlers, each open one screen: new order, current orders, or order history. Volver finishes
 * this screen.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Kmg_OCompa_Menu extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kmg_ocompa_menu);

        kmg_Global global = kmg_Global.getInstance();

        Button boton1 = (Button)findViewById(R.id.Button01);
        // The same styling call is repeated for each of the four buttons found by id.
        global.Set_Style_Boton1(getBaseContext(), boton1);

        Button boton2 = (Button)findViewById(R.id.Button02);
        global.Set_Style_Boton1(getBaseContext(), boton2);

        Button boton3 = (Button)findViewById(R.id.Button03);
        global.Set_Style_Boton1(getBaseContext(), boton3);

        Button boton4 = (Button)findViewById(R.id.Button04);
        global.Set_Style_Boton1(getBaseContext(), boton4);

    }

    /**
     * Opens the order entry screen on top of this menu, so finishing it returns here.
     */
    public void Nueva_Orden(View v1) {
        Intent in = new Intent(this, Kmg_OCompra.class);
        startActivity(in);
    }

    public void Consultar_Orden(View v1) {
        Intent in = new Intent(this, Kmg_OCompra_Listar.class);
        startActivity(in);
    }

    public void Consultar_Historico(View v1) {
        Intent in = new Intent(this, Kmg_OCompra_Historico.class);
        startActivity(in);
    }


    public void Mostrar_Mensaje(String strMensaje){
        Toast.makeText(Kmg_OCompa_Menu.this, strMensaje, Toast.LENGTH_LONG).show();
    }

    public void Volver(View v1) {

        this.finish();
        this.onDestroy();

    }


}
