/*
 * Entry screen for message management; Crear opens Kmg_Mensaje_Crear with accion "enviados", and
 * Volver closes this screen.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Kmg_Mensaje_Gestion extends Activity {
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kmg_mensaje_gestion);
        
    }
	 

	  
	/**
	 * The "accion" extra is passed along to the compose screen.
	 */
	public void Crear( View v ) { 
		
		Bundle bundle1 = new Bundle();
		bundle1.putString("accion", "enviados"); 
		Intent intent = new Intent(this, Kmg_Mensaje_Crear.class );  
		intent.putExtras(bundle1);
		startActivity(intent) ;
	
		
	}   	
	
	  
	public void Volver( View v ){
    	
		this.finish();
		onDestroy();

    }
	 

}
