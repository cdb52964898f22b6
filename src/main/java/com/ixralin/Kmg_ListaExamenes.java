/*
 * Lists exams from the local SQLite file BaseKmg.db on external storage, filtered by a search box,
 * and sends a tapped exam to one of three follow-up screens chosen by the "accion" extra the
 * activity was started with. Llenar_Arreglos runs the query and fills four index-aligned string
 * arrays, which both adapters then read by position. The "tomar examen" and "calificaciones" modes
 * use a plain text-row adapter. The "ingresar pacticantes" mode uses a row layout with a delete
 * button that leads to Eliminar. A confirmed delete removes the exam's dependent rows and queued
 * sync entries, stores the next sync id and closes the screen.
 */
package com.ixralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;

public class Kmg_ListaExamenes extends Activity{

	ListView listview1;
	/**
	 * Parallel arrays with one entry per query row: exam code, grade name, grade code and the
	 * display line "name date start-time". Index i in each array refers to the same exam only
	 * while no column value contains ";", because they are built by joining on ";" and splitting
	 * again.
	 */
	String[] arr_Elementos1,arr_Elementos2,arr_Elementos3,arr_Elementos4;
	String str_Tag="",str_accion="";
	String str_Ruta_Carpeta="";
    kmg_Global Instancia = kmg_Global.getInstance();
    String str_Dominio = "";
	
    /**
     * Static, so it is shared by every instance of this activity. It is assigned only in onCreate,
     * in "ingresar pacticantes" mode.
     */
    static LinkedList<HashMap<String, String>> data;
    HashMap<String, String> entry;
    
    protected void onResume() {
        
    	super.onResume();  
    	
    	Llenar_Arreglos();
    	
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.kmg_lista_examenes);
		
        str_Dominio = kmg_Global.getInstance().get_Dominio();
		
		// Root of external storage with a trailing slash; every database open in this class
		// appends "BaseKmg.db" to such a path.
		str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		
		EditText edt_Nombre = (EditText)findViewById(R.id.edt_titulo);
		
		// Refresh the list whenever the search text changes
		edt_Nombre.addTextChangedListener(new TextWatcher(){
			
			public void afterTextChanged(Editable s) {
				
				Llenar_Arreglos();
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
		});
		
		Bundle extras = getIntent().getExtras();
		
		// The intent is checked before the value is read. If the extra is absent, str_accion stays
		// "" and none of the three modes match, so taps do nothing and Llenar_Arreglos never sets
		// an adapter for found rows.
		if (getIntent().getStringExtra("accion") != null) {
		
			str_accion = extras.getString("accion");
            
        }
        
		
		listview1 = (ListView)findViewById(R.id.listView1);
		
		listview1.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// The row tag read here is the "code;grade name;grade code" string set in
						// MiAdapter1.getView, which the three handlers split apart.
						if(str_accion.compareTo("ingresar pacticantes") == 0){
							
							Operaciones_Examen(view.getTag().toString());
							
						}
						
						if(str_accion.compareTo("tomar examen") == 0){
							
							Tomar_Examen(view.getTag().toString());
							
						}
						
                        if(str_accion.compareTo("calificaciones") == 0){
							
                        	Calificaciones(view.getTag().toString());
						}
                        
					}
					
				});
		
		
		// On first launch the list is loaded here and loaded again by onResume, which follows
		// onCreate.
		Llenar_Arreglos();
		
        if(str_accion.compareTo("ingresar pacticantes") == 0){

        	data = convertToHash(arr_Elementos1);
            
            setData(data);
        }
		
	}
	
    /**
     * Builds one map per exam code with "Titulo" set to the code and "Texto" set to the grade name
     * at the same index. If an exception is thrown, a toast is shown and the maps built so far are
     * returned.
     */
    public LinkedList<HashMap<String, String>> convertToHash(String[] arrSampleData){
    	
        LinkedList<HashMap<String, String>> al = new LinkedList<HashMap<String, String>>();
        HashMap<String, String> hm;
        
        try{
        	
    		for(int i = 0; i < arrSampleData.length; i++){
                
    			hm = new HashMap<String, String>();
                
    			hm.put("Titulo", arrSampleData[i]);

                hm.put("Texto", arr_Elementos2[i]);
                
                al.add(hm);
                
            }
            
        }catch(Exception ex){
        	
        	Mostrar_Mensaje("Error HashMap " + ex.getMessage().toString());
        
        }
        
        return al;
        
    }
    
	/**
	 * Installs a MiAdapter2 over the given maps. Row contents come from MiAdapter2.getView, which
	 * reads the shared arrays by position rather than using the from/to mapping.
	 */
	private void setData(LinkedList<HashMap<String, String>> data) {
		
        String[] from = {"Titulo","Text"};
        int[] to  = {android.R.id.text1,android.R.id.text2};
        
        MiAdapter2 mLA = new MiAdapter2(getApplicationContext(), data, R.layout.element_list5,from, to);
        
        listview1 = (ListView)findViewById(R.id.listView1);
        listview1.setAdapter(mLA);

    }
    
    
	/**
	 * Queries exams joined to their grade, keeps rows whose grade name or date contains the search
	 * text, and rebuilds the four arrays. It then picks an adapter by mode, or clears the list and
	 * shows a toast when nothing matched. Reading and writing happen on the calling thread.
	 */
	public void Llenar_Arreglos(){
		
		try{
			
			String str_Nombre = "";
			EditText edt_Nombre = (EditText)findViewById(R.id.edt_titulo);
			str_Nombre = edt_Nombre.getText().toString();
			String str_sql = "";
			
			String str_Codigos = "";
			String str_Nombres = "";
			String str_Grados = "";
			String str_Text_Intro ="";
			
            SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);	   
	        
            str_sql =       " Select t1.codigo, t2.nombre, t1.fecha, t1.hora_inicio, t1.grado  from EXAMENES t1 ";
            str_sql = str_sql + " left join GRADOS t2 on t2.codigo = t1.grado ";
            // Both placeholders get the same "%text%" pattern. For example, typing "2" keeps any
            // exam whose grade name or date contains a 2, and empty text turns both into "%%". A
            // row with no matching grade has a null t2.nombre, so it can pass only through its
            // date.
            str_sql = str_sql + " Where t2.nombre like ? or t1.fecha like ?";
            str_sql = str_sql + " Order By t2.nombre"; 
            
			Cursor cursor = db.rawQuery(str_sql, new String[]{"%"+str_Nombre+"%", "%"+str_Nombre+"%"});
		 	
		 	while(cursor.moveToNext()){
		 		
		 		str_Codigos += cursor.getString(0)+";";
		 		// Display line, for example grade name, then date, then start time, separated by
		 		// spaces.
		 		str_Text_Intro += cursor.getString(1)+" "+cursor.getString(2)+" "+cursor.getString(3)+";";
		 		str_Nombres += cursor.getString(1)+";";
		 		str_Grados += cursor.getString(4)+";";
		 		
		 	}
		 	
		 	cursor.close();
			db.close();
			
			arr_Elementos1 = str_Codigos.split(";");
			arr_Elementos2 = str_Nombres.split(";");
			arr_Elementos3 = str_Grados.split(";");
			arr_Elementos4 = str_Text_Intro.split(";");
			
			// An empty code string means the cursor returned no rows. Checking it avoids showing
			// one blank row, because splitting "" yields an array of length one.
			if(str_Codigos.compareTo("") != 0){
				
		    	if(str_accion.compareTo("tomar examen") == 0){
		    		
		    		listview1.setAdapter(new MiAdapter1(Kmg_ListaExamenes.this));
		    		
		    	}
		    	
		    	if(str_accion.compareTo("calificaciones") == 0){
		    		
		    		listview1.setAdapter(new MiAdapter1(Kmg_ListaExamenes.this));
		    	
                }
		    	
		    	if(str_accion.compareTo("ingresar pacticantes") == 0){
		    		
		    		setData(convertToHash(arr_Elementos1));
		    		
		    	}
				
			}else{
				
				listview1.setAdapter(null);
				
				Mostrar_Mensaje(" No se encontraron registros ");
				
			}
            
		}catch(Exception ex){
			
			Mostrar_Mensaje(" Error  " + ex.getMessage());
			
		}
		
	}
	
    /**
     * Builds one bold, styled TextView per exam, using the display line as the text and a
     * "code;grade name;grade code" tag that the list's item-click handler consumes.
     */
    public class MiAdapter1 extends BaseAdapter{
        
    	private Context mContext;
        
    	public MiAdapter1(Context c){
            
    		this.mContext = c;
            
        }
        
    	@Override
        public int getCount(){
            
    		// The arrays are null until the first Llenar_Arreglos succeeds, so the count is 0
    		// then.
    		if (arr_Elementos1 == null){
                
        		return 0;
                
            }else{
            	
                return arr_Elementos1.length;
                
            }
        }
        
        public Object getItem(int position){
            
        	return null;
            
        }
        
        public long getItemId(int position){
            
        	return 0;
            
        }
        
        public View getView(int position, View convertView, ViewGroup parent){
        	
            TextView textView ;
            
            // The screen width is used as the minimum row width so each row fills the display.
            int width = getWindowManager().getDefaultDisplay().getWidth();
            
            // Styling is applied only when a new view is created. A recycled view already carries
            // it, but its text and tag must still be reset below for the new position.
            if (convertView == null) {
            	
                textView = new TextView(mContext);
                
                textView.setTextSize(19f);
                
                textView.setBackgroundResource(R.drawable.style_boton);

                textView.setTextColor(Color.rgb(250, 180, 50));
                
                textView.setPadding(16, 16, 6, 16);
                
                textView.setMinWidth(width);
                
                textView.setTypeface(null, Typeface.BOLD);
                
                textView.setGravity(Gravity.LEFT);
                
            } else{
            	
                textView = (TextView) convertView;
                
            }
            
            textView.setTag(arr_Elementos1[position]+";"+arr_Elementos2[position]+";"+arr_Elementos3[position]);
            
            textView.setText(arr_Elementos4[position]);
            
            return textView;
            
        }
    }
	
	/**
	 * Splits the tag into exam code, grade name and grade code and opens the practitioner-adding
	 * screen with them. The tag must have at least three ";" parts, or indexing arr_Tag[2] throws.
	 */
	public void Operaciones_Examen(String Tag){
		
		String [] arr_Tag = Tag.split(";");
		
		Bundle bundle = new Bundle();
        
		bundle.putString("codigo_examen",arr_Tag[0]); 
		bundle.putString("grado",arr_Tag[1]); 
		bundle.putString("codigo_grado",arr_Tag[2]); 
		
        Intent intent = new Intent(this,Kmg_AgregarPracticante.class);
        
        intent.putExtras(bundle);
        
        startActivity(intent);
        
	}
	
	/**
	 * Same three extras as Operaciones_Examen, but opens the exam-taking screen.
	 */
	public void Tomar_Examen(String Tag){
		
		String [] arr_Tag = Tag.split(";");
		
		Bundle bundle = new Bundle();
        
		bundle.putString("codigo_examen",arr_Tag[0]); 
		bundle.putString("grado",arr_Tag[1]);
		bundle.putString("codigo_grado",arr_Tag[2]); 
		
        Intent intent = new Intent(this,Kmg_Examen_Tomar1.class);
        
        intent.putExtras(bundle);
        
        startActivity(intent);		
	}

	/**
	 * Same three extras again, opening the grades screen.
	 */
	public void Calificaciones(String Tag){
		
		String [] arr_Tag = Tag.split(";");
		
		Bundle bundle = new Bundle();
        
		bundle.putString("codigo_examen",arr_Tag[0]); 
		bundle.putString("grado",arr_Tag[1]);
		bundle.putString("codigo_grado",arr_Tag[2]); 
		
        Intent intent = new Intent(this,Kmg_Calificaciones1.class);
        
        intent.putExtras(bundle);
        
        startActivity(intent);
		
	}

	
	
	/**
	 * Row adapter for "ingresar pacticantes" mode. Each row is inflated from element_list5, with a
	 * title that opens Operaciones_Examen and a button that calls Eliminar with the exam code.
	 */
	public class MiAdapter2 extends SimpleAdapter{
    	
 	   private LinkedList<HashMap<String, String>> results = null;
 	   
 	   public MiAdapter2(Context context, LinkedList<HashMap<String, String>> results, int textViewResourceId, String[] str_from, int[] int_to ) {
 		   
 		       super(context, results, textViewResourceId, str_from, int_to);
 		   
 		       this.results = results;
 		   
 	}
 	   
          public View getView(final int position, View convertView, ViewGroup parent) {
         	  
        	  TextView title;
              
              int width = getWindowManager().getDefaultDisplay().getWidth();
              
              
              if (convertView == null) {
                  
         		  LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         		  
                  convertView = inflater.inflate(R.layout.element_list5, null);
              }
         	    
              String[] from = {"Titulo","Texto"};
              
              // str_Tag is a field shared across all rows and is overwritten on every getView
              // call. The button stores its own copy on the next lines, so a click uses the code
              // of the row it was bound to.
              str_Tag = results.get(position).get(from[0]);
        	   
        	  convertView.setTag(str_Tag);
              
              title = (TextView) convertView.findViewById(android.R.id.text1);
              
              title.setTextSize(19f);
              
              title.setBackgroundResource(R.drawable.style_boton);
              
              title.setTextColor(Color.rgb(250, 180, 50));
              
              title.setPadding(15, 15, 30, 15);
             
              title.setMinWidth(width);
              
              title.setTypeface(null, Typeface.BOLD);
              
              title.setGravity(Gravity.LEFT);
              
              title.setText(arr_Elementos4[position]);
              
              // The title gets the full three-part tag because Operaciones_Examen needs all three
              // parts. The button only needs the exam code.
              title.setTag(arr_Elementos1[position]+";"+arr_Elementos2[position]+";"+arr_Elementos3[position]);
              
              title.setOnClickListener(new View.OnClickListener() {
              
       	      		@Override
       	      		public void onClick(View v){
       	      			 
       	      		    Operaciones_Examen(v.getTag().toString());
       	      			
       	      		}
       	      		
              });
              
              Button myButton1 = (Button) convertView.findViewById(R.id.buttonL1);
              
              myButton1.setTag(str_Tag);
              
              myButton1.setOnClickListener(new Button.OnClickListener() {
                  
                   public void onClick(View v) {
                 	   
                        Eliminar(v.getTag().toString());
                   
                   }
              });
              
       	     return convertView;
       	   
         }
    }
	
	/**
	 * Looks up the exam's "practicantes" column, keeping the last row's value, or "" if no row
	 * matches, and acts on the value's length. A length above 1 shows an error dialog. A length of
	 * exactly 1 asks for confirmation before deleting. A length of 0 does nothing. For example, ""
	 * does nothing, a one-character value such as "7" prompts, and "7,9" is refused.
	 */
	public void Eliminar(String str_codigo){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Kmg_ListaExamenes.this);
		
		String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null,SQLiteDatabase.OPEN_READONLY);
		
        Cursor cursor = db.rawQuery("select practicantes from examenes where codigo=? ", new String[]{str_codigo});
        
        String practicantes = "";
        
        while (cursor.moveToNext()) {
        	
        	practicantes = cursor.getString(0);
        	
        }
        
        cursor.close();

        db.close();

	    int long_practicantes = practicantes.length();					 

        if (long_practicantes > 1) {

             builder.setTitle("Error");
             
             builder.setMessage("Examen posee practicantes asignados");
             
             builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
             
     			@Override
     			
     			public void onClick(DialogInterface dialog, int which) {
     				
     				if(dialog!=null){
     					
     					dialog.cancel();
     					
     					dialog.dismiss();
     					
     				}
     																			
     			}
     		});
     		
     		AlertDialog alert = builder.create();
     		
     		alert.show();
        

        }
        
        if(long_practicantes == 1){
        	
            final String Codigo_Examen = str_codigo;
            
        	builder.setTitle("Eliminar");
            
            builder.setMessage("\u00bfDesea Eliminar Examen?");
            
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            
                   public void onClick(DialogInterface dialog, int which) {
                   			
                    if(dialog!=null){
    						
    						dialog.cancel();
    						
    						dialog.dismiss();
    						
    				}

                     String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
					 SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta + "BaseKmg.db", null,SQLiteDatabase.OPEN_READWRITE);
            
            		 // The exam row is removed together with its practitioner-order and result
            		 // rows, so no orphans keyed by this exam remain.
            		 db.execSQL("delete from EXAMENES where codigo=? ", new Object[]{Codigo_Examen});
                     db.execSQL("delete from practicantes_examen_orden where examen=? ", new Object[]{Codigo_Examen});
            		 db.execSQL("delete from resultados where examen=? ", new Object[]{Codigo_Examen});

                  
                     // Queued sync entries are matched by the code inside their URL. The trailing
                     // "&" anchors the match: for code 12 the pattern "%codigo=12&%" skips a URL
                     // containing "codigo=123&". Video entries are matched by id_temporal instead.
                     db.execSQL("delete from sincronizar where transaccion = 'guardar_examen' and url like ? ", new Object[]{"%codigo="+Codigo_Examen+"&%"});
                     db.execSQL("delete from sincronizar where transaccion = 'guardar_video' and id_temporal=? ", new Object[]{Codigo_Examen});
                     db.execSQL("delete from sincronizar where transaccion = 'guardar_checkpoints' and url like ? ", new Object[]{"%examen="+Codigo_Examen+"&%"});                    
                     db.execSQL("delete from sincronizar where transaccion = 'guardar_tecnicas' and url like ? ", new Object[]{"%examen="+Codigo_Examen+"&%"});
            		 
            		db.close();
            		
            		                     
                    // Runs after the deletes have been committed and the database closed, so the
                    // stored id reflects the sync queue after removal.
                    Actualizar_MaxIDSincronizacion();
                    
    				// The screen closes after a delete, so the list is not reloaded here.
    				finish();
    	               
                    onDestroy();
            	   
    			}
    		});
            
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            	
                @Override
                
                public void onClick(DialogInterface dialog, int which) {
                	
                    
      				if(dialog!=null){
      					
      					dialog.cancel();
      					
      					dialog.dismiss();
      					
      				}
                    
                }
            });
            
            
            AlertDialog alert = builder.create();
            
            alert.show();
            
        }
        
   }
    
    /**
     * Stores one more than the largest sync-queue code in GLOBAL.maxid_sincronizar. For example, a
     * max of 41 writes 42. The update has no WHERE clause, so every GLOBAL row receives the value.
     */
    public void Actualizar_MaxIDSincronizacion(){
        
        String str_Ruta_Carpeta = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        
        SQLiteDatabase db = SQLiteDatabase.openDatabase(str_Ruta_Carpeta+"BaseKmg.db", null, SQLiteDatabase.OPEN_READWRITE);	   
        
        Cursor cursor = db.rawQuery("select max(codigo) from sincronizar ",null);
        
        int str_maxId =0;
        
        // An aggregate query returns one row even on an empty table. If no row comes back, the id
        // stays 0 and becomes 1.
        if(cursor.moveToFirst()){
            
            str_maxId = cursor.getInt(0);	
        }
        
        cursor.close();
        
        str_maxId = str_maxId +1;
        
        db.execSQL("update GLOBAL set maxid_sincronizar="+str_maxId);
        
        db.close();
        
    }

	
   /**
    * Returns to Kmg_Examenes in "ingresar pacticantes" mode. CLEAR_TOP with SINGLE_TOP reuses an
    * existing instance of that screen and closes the activities above it, instead of stacking a
    * new copy.
    */
   public void Volver(View view) {
		
		Bundle bundle = new Bundle();
	    bundle.putString("accion", "ingresar pacticantes");
		
		Intent intent = new Intent(getApplicationContext(), Kmg_Examenes.class);
		intent.putExtras(bundle);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		
	    startActivity(intent);
		
	}
	
	/**
	 * Shows a long toast. It is used for the empty-result notice and for exception messages.
	 */
	public void Mostrar_Mensaje(String str_mensaje){
		
		int duration =  Toast.LENGTH_LONG;
		
		Toast toast = Toast.makeText(this, str_mensaje, duration);
		
		toast.show();
		
	}	
	
}
