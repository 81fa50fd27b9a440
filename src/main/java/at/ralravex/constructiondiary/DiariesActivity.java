package at.ralravex.constructiondiary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the diaries from the private file "DiaryCatalog". Tapping one returns its id and label to
 * the caller and closes the screen.
 */
public class DiariesActivity extends BaseActivity {
	private RecyclerView.Adapter myAdapter;
	private RecyclerView.LayoutManager myLayoutManager;
	private RecyclerView myRecyclerView;
	private DiaryCatalog.Diary[] myDiaries;
	private String myClientLabel = "SOL-IT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDiaries = new DiaryCatalog.Diary[]{};

		setContentView(R.layout.activity_diaries);

		// use mobilecubes-settings
		MobileCubesSettings mcsettings = MobileCubesSettings.Load(DiariesActivity.this);
		// Without settings, the titles from the layout stay unchanged.
		if (mcsettings != null && mcsettings.ShowProjectInsteadOfConstructionDiary) {
			TextView textViewCustomTitle = findViewById(R.id.textViewCustomTitle);
			if (textViewCustomTitle != null) {
				textViewCustomTitle.setText("Projekttagebuch");
			}
			TextView textViewSubtitle = findViewById(R.id.textViewSubtitle);
			if (textViewSubtitle != null) {
				textViewSubtitle.setText("Projekttagebuch für Projekt");
			}
		}

		//Read projects from File
		ReadProjectInfos();

		//get identity of Company and show it
		TextView textViewHeadline = findViewById(R.id.textViewHeadline);
		if (textViewHeadline != null) {
			setHeadline(myClientLabel);
		}

		// use a linear layout manager
		myLayoutManager = new LinearLayoutManager(this);
		myRecyclerView = findViewById(R.id.recyclerView);
		myRecyclerView.setLayoutManager(myLayoutManager);

		// specify an adapter
		myAdapter = new DiariesActivity.ListAdapter(myDiaries);
		// The adapter keeps the array it is given, so ReadProjectInfos must run before this line.
		// Later reassignments of myDiaries do not reach the list.
		myRecyclerView.setAdapter(myAdapter);
	}

	private void ReadProjectInfos() {
		DiaryCatalog catalog = null;
		try {
			// Read or parse errors are only printed. catalog then stays null and the else branch
			// applies.
			FileInputStream fis = this.getBaseContext().openFileInput(MainActivity.DIARYCATALOGFILE);
			catalog = DiaryCatalog.Parse(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// A missing or unreadable catalog gives an empty list and the label "nicht geladen". A
		// catalog without a client keeps the default label.
		if (catalog != null && catalog.getDiaries() != null) {
			myDiaries = catalog.getDiaries().toArray(new DiaryCatalog.Diary[catalog.getDiaries().size()]);
			if (catalog.getClient() != null) {
				myClientLabel = catalog.getClient().getLabel();
			}
		} else {
			myDiaries = new DiaryCatalog.Diary[]{};
			myClientLabel = "nicht geladen";
		}
	}

	/**
	 * The adapter is also the click listener for every holder it creates.
	 */
	public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements IProjectViewHolderClicks {
		private DiaryCatalog.Diary[] myDiaries;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
			public LinearLayout myLayout;
			public TextView  myProjectCode;
			public TextView  myProjectLabel;
			public IProjectViewHolderClicks myListener;

			public ViewHolder(LinearLayout v, IProjectViewHolderClicks listener) {
				super(v);
				myLayout = v;
				myListener = listener;
				myProjectCode = myLayout.findViewById(R.id.textViewProjectCode);
				myProjectLabel = myLayout.findViewById(R.id.textViewProjectLabel);
				// Only these two text views forward clicks. A tap elsewhere in the row does
				// nothing.
				myProjectCode.setOnClickListener(this);
				myProjectLabel.setOnClickListener(this);
			}

			/**
			 * Called when a view has been clicked.
			 *
			 * @param v The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				if (myListener != null) {
					myListener.onClickItem(v, getLayoutPosition());
				}
			}
		}

		// Provide a suitable constructor (depends on the kind of dataset)
		public ListAdapter(DiaryCatalog.Diary[] myDataSet) {
			myDiaries = myDataSet;
		}

		@Override
		public void onClickItem(View v, int position) {
			DiaryCatalog.Diary p = myDiaries[position];
			// A null entry is ignored and the activity stays open.
			if (p == null) {
				return;
			}
			Intent intent=new Intent();
			intent.putExtra("id", p.getID());
			intent.putExtra("label", p.getLabel());
			// The caller receives RESULT_OK with the extras "id" and "label".
			setResult(RESULT_OK, intent);
			finish();
		}

		// Create new views (invoked by the layout manager)
		@Override
		public DiariesActivity.ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
         int viewType) {
		// create a new view
		LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_view, parent, false);
		return new DiariesActivity.ListAdapter.ViewHolder(v, this);
	}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(DiariesActivity.ListAdapter.ViewHolder holder, int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		holder.myProjectCode.setText(myDiaries[position].getCode());
		holder.myProjectLabel.setText(myDiaries[position].getLabel());
		String WHITE = "#FFFFFF";
		String LIGHTBLUE = "#b4d5fe";
		// Even rows (0, 2, 4, …) are light blue and odd rows are white. Both branches set all
		// three views, so a recycled holder never keeps its previous color.
		if (position % 2 == 1) {
			holder.itemView.setBackgroundColor(Color.parseColor(WHITE));
			holder.myProjectCode.setBackgroundColor(Color.parseColor(WHITE));
			holder.myProjectLabel.setBackgroundColor(Color.parseColor(WHITE));
		} else {
			holder.itemView.setBackgroundColor(Color.parseColor(LIGHTBLUE));
			holder.myProjectCode.setBackgroundColor(Color.parseColor(LIGHTBLUE));
			holder.myProjectLabel.setBackgroundColor(Color.parseColor(LIGHTBLUE));
		}
	}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return myDiaries.length;
		}
	}

	public interface IProjectViewHolderClicks {
		void onClickItem(View v, int position);
	}

}
