/*
 * Styles the four menu buttons through kmg_Global.Set_Style_Boton1 and routes each button to a
 * message screen, passing an "accion" extra that tells the target which list to show.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Kmg_Mensaje extends Activity {
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_mensaje);
        
        kmg_Global Instancia = kmg_Global.getInstance(); 
		Button btn_Boton;
		
		btn_Boton = (Button) findViewById( R.id.Button01 );
    	Instancia.Set_Style_Boton1( getBaseContext(), btn_Boton );

        btn_Boton = (Button) findViewById( R.id.Button02 );
    	Instancia.Set_Style_Boton1( getBaseContext(), btn_Boton );

        btn_Boton = (Button) findViewById( R.id.Button03 );
    	Instancia.Set_Style_Boton1( getBaseContext(), btn_Boton );

        btn_Boton = (Button) findViewById( R.id.Button04 );
    	Instancia.Set_Style_Boton1( getBaseContext(), btn_Boton );
	
    	
    }
	 

	 /**
	  * Opens Kmg_Mensaje_Gestion with accion "recibidos".
	  */
	 public void Gestor_Mensaje( View v ) { 
		 
		Bundle bundle1 = new Bundle();
		bundle1.putString("accion", "recibidos"); 
		Intent intent = new Intent(this, Kmg_Mensaje_Gestion.class );  
		intent.putExtras(bundle1);
		startActivity(intent) ;	 
		 
		 
	 }
	 
	 /**
	  * Both list buttons open Kmg_Mensaje_Listar and differ only in accion: "recibidos" here,
	  * "enviados" below.
	  */
	 public void Mensajes_Recibidos( View v ) { 
		
		
		Bundle bundle1 = new Bundle();
		bundle1.putString("accion", "recibidos"); 
		Intent intent = new Intent(this, Kmg_Mensaje_Listar.class );  
		intent.putExtras(bundle1);
		startActivity(intent) ;
		 
		 
	 }
	 
	 public void Mensajes_Enviados( View v ) { 
		 
		 
			Bundle bundle1 = new Bundle();
			bundle1.putString("accion", "enviados"); 
			Intent intent = new Intent(this, Kmg_Mensaje_Listar.class );  
			intent.putExtras(bundle1);
			startActivity(intent) ;
		 
	 }
	 

	/**
	 * Closes this menu and returns to the screen that opened it.
	 */
	public void Volver( View v ){
	
		this.finish();
		onDestroy();
	
	}
		 
	 
	 
	 
}
