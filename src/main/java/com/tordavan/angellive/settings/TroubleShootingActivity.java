/*
 * Shows a two-level FAQ built from string-array resources: a root with four category entries, each
 * holding questions paired with answers. The list shows the children of mSelectedQuestion. Tapping
 * a category makes it the current node, and tapping a question toggles its answer open, closing
 * any other open question at that level. Back, from the toolbar button or the device, returns from
 * a category to the root and leaves the screen when already at the root.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ頁面
 */
public class TroubleShootingActivity extends Activity implements AdapterView.OnItemClickListener {
	private TextView mTitle;
	/**
	 * Node whose children the list shows; it starts as the root and is one of the root's
	 * categories while a category is open.
	 */
	private Question mSelectedQuestion;
	private Question mRootQuestion = new Question();
	private MyListAdapter mAdapter;
	private ListView mListView;
	private LayoutInflater inflater;

	public static void startActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, TroubleShootingActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Builds the root's four categories from the first four entries of the questions array, so
	 * that array needs at least four entries. Each category is filled from its own numbered
	 * question and answer arrays. Setting text before or after initQuestion gives the same result,
	 * since initQuestion does not read it.
	 */
	private void initQuestions() {
		String[] root = getResources().getStringArray(R.array.questions);
		Question level1 = new Question();
		level1.text = root[0];
		level1.level = 1;
		initQuestion(level1, 1);
		mRootQuestion.queestions.add(level1);
		
		level1 = new Question();
		level1.level = 1;
		level1.text = root[1];
		initQuestion(level1, 2);
		mRootQuestion.queestions.add(level1);
		
		level1 = new Question();
		level1.level = 1;
		initQuestion(level1, 3);
		level1.text = root[2];
		mRootQuestion.queestions.add(level1);
		
		level1 = new Question();
		level1.level = 1;
		initQuestion(level1, 4);
		level1.text = root[3];
		mRootQuestion.queestions.add(level1);
		
		mSelectedQuestion = mRootQuestion;
		mRootQuestion.text = "常見問題";
	}
	
	/**
	 * A type from 1 to 4 selects the question and answer array pair; any other value leaves both
	 * arrays null. Questions and answers pair by index, so the answers array needs at least as
	 * many entries as the questions array.
	 */
	private void initQuestion(Question parent, int type) {
		String[] questions = null;
		String[] answers = null;
		
		switch (type) {
			case 1: 
				questions = getResources().getStringArray(R.array.questions_1);
				answers = getResources().getStringArray(R.array.answers_1);
				break;
			case 2:
				questions = getResources().getStringArray(R.array.questions_2);
				answers = getResources().getStringArray(R.array.answers_2);
				break;
			case 3:
				questions = getResources().getStringArray(R.array.questions_3);
				answers = getResources().getStringArray(R.array.answers_3);
				break;
			case 4:
				questions = getResources().getStringArray(R.array.questions_4);
				answers = getResources().getStringArray(R.array.answers_4);
				break;
		}
		
		for (int i=0; i<questions.length; i++) {
			Question q = new Question();
			q.level = 2;
			q.text = questions[i];
			q.answer = answers[i];
			parent.queestions.add(q);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trouble_shooting);
		
		inflater = getLayoutInflater();
		// Questions must exist before initUI creates the adapter, and mTitle is assigned only in
		// initUI, so setting the title comes last.
		initQuestions();
		initUI();
		mTitle.setText(mRootQuestion.text);
	}

	private void initUI() {
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mTitle = (TextView)findViewById(R.id.title);
		mAdapter = new MyListAdapter();
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Question question = mSelectedQuestion.queestions.get(position);
		// A node with no children is a leaf question. Tapping it toggles its answer, and opening
		// one closes its siblings, so at most one answer is open at a time.
		if (question.queestions.size() == 0) {
			question.selected = !question.selected;
			if (question.selected) {
				for (Question q : mSelectedQuestion.queestions) {
					if (q != question)
						q.selected = false;
				}
			}
		} else {
			// A node with children is a category; it becomes the current level, with every
			// question in it collapsed.
			mSelectedQuestion = question;
			mTitle.setText(mSelectedQuestion.text);
			for (Question q : mSelectedQuestion.queestions) {
				q.selected = false;
			}
		}
		mTitle.setText(mSelectedQuestion.text);
		mAdapter.notifyDataSetChanged();
	}

	class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSelectedQuestion.queestions.size();
		}

		@Override
		public Question getItem(int position) {
			return mSelectedQuestion.queestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {
			// A new row is inflated on every call, ignoring the recycled view.
			View view = inflater.inflate(R.layout.list_item_question, parent, false);
			Question question = mSelectedQuestion.queestions.get(position);
			
			TextView questionText = (TextView)view.findViewById(R.id.question);
			TextView answerText = (TextView)view.findViewById(R.id.answer);
			ImageView indicator = (ImageView)view.findViewById(R.id.indicator);
			questionText.setText(question.text);
			// Only leaf questions carry an answer, so a category row never expands; an open
			// question gets larger text and hides the indicator.
			if (question.selected && question.answer != null) {
				questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				answerText.setVisibility(View.VISIBLE);
				answerText.setText("\n" + question.answer);
				indicator.setVisibility(View.GONE);
			} else {
				questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				answerText.setVisibility(View.GONE);
				indicator.setVisibility(View.VISIBLE);
			}
			return view;
		}
		
	}
	
	/**
	 * Tree node: the root, a category (level 1, no answer) or a question (level 2, with answer);
	 * the children list stays empty for questions.
	 */
	private class Question {
		int level;
		List<Question> queestions = new ArrayList<Question>();
		String text;
		boolean selected;
		String answer;
	}

	@Override
	public void onBackPressed() {
		// From a category, back returns to the root instead of leaving the screen.
		if (mSelectedQuestion == mRootQuestion)
			finish();
		else {
			mSelectedQuestion = mRootQuestion;
			mTitle.setText(mSelectedQuestion.text);
			mAdapter.notifyDataSetChanged();
		}
	}
}
