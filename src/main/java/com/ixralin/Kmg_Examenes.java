/*
 * Exam menu that styles its five buttons through the global instance and opens a screen from each
 * button handler. Nuevo_Examen opens Kmg_AgregarExamen. The other three handlers open
 * Kmg_ListaExamenes and differ only in the "accion" string they pass, which that screen receives
 * as its only extra.
 */
package com.ixralin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Kmg_Examenes extends Activity {
	/** Called when the activity is first created. */
      @Override
      protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             setContentView(R.layout.kmg_examenes);
             
             kmg_Global Instancia = kmg_Global.getInstance();
             
             Button btn_Nuevo = (Button)findViewById(R.id.Button01);
             // Every button gets the same style from Set_Style_Boton1, using the base context.
             Instancia.Set_Style_Boton1(getBaseContext(), btn_Nuevo);             
             Button btn_Mantenimiento = (Button)findViewById(R.id.Button02);
             Instancia.Set_Style_Boton1(getBaseContext(), btn_Mantenimiento);
             Button btn_Practicantes = (Button)findViewById(R.id.Button03);
             Instancia.Set_Style_Boton1(getBaseContext(), btn_Practicantes);
             Button btn_Tomar = (Button)findViewById(R.id.Button04);
             Instancia.Set_Style_Boton1(getBaseContext(), btn_Tomar);
             Button btn_Calificacion= (Button)findViewById(R.id.Button05);
             Instancia.Set_Style_Boton1(getBaseContext(), btn_Calificacion);
             
      }
             
       public void Nuevo_Examen(View v) {
    	   startActivity(new Intent(Kmg_Examenes.this, Kmg_AgregarExamen.class));
      }
       
       
       public void Ingresar_Practicantes(View v) 
       {
    	   Bundle oBundle = new Bundle();
			// The extra holds the exact action text for the receiving screen, so the string must
			// not change.
			oBundle.putString("accion", "ingresar pacticantes");			
			
			Intent intent = new Intent(this,Kmg_ListaExamenes.class);
	   		intent.putExtras(oBundle);
	   		startActivity(intent);   		
       }

       public void Tomar_Examen(View v) {
           Bundle oBundle = new Bundle();
 			// Same target as above; only the action text differs.
 			oBundle.putString("accion", "tomar examen");
 			
 			Intent intent = new Intent(this,Kmg_ListaExamenes.class);
 	   		intent.putExtras(oBundle);
 	   		startActivity(intent);
       }
       
       public void Calificacion(View v) 
       {
    	   Bundle oBundle = new Bundle();
  			// Opens the same list screen with the action text "calificaciones".
  			oBundle.putString("accion", "calificaciones");
  			
  			Intent intent = new Intent(this,Kmg_ListaExamenes.class);
  	   		intent.putExtras(oBundle);
  	   		startActivity(intent); 
       }
       
       
       /**
        * Ends this menu and returns to the previous screen.
        */
       public void Volver(View v)
      {
           finish();
           this.onDestroy();                
      }
       
}
