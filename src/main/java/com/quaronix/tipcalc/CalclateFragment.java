/*
 * A calculator keypad fragment that builds an arithmetic expression string one key at a time and
 * evaluates it with the hishidama eval library. onClick vibrates if the "vibrate" preference
 * allows, then sends each button to an input method that appends to or trims the shared formula
 * string. Every change goes through onChangeFormula, which notifies the Listener and, when the
 * formula ends in a digit, test-evaluates it to report a build error. The is_close flag marks a
 * formula finished by equal(): a digit then starts over, an operator reopens it, and getFormula
 * shows a trailing "=".
 */
package com.quaronix.tipcalc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.hishidama.eval.ExpRuleFactory;
import jp.hishidama.eval.Expression;
import jp.hishidama.eval.Rule;

public class CalclateFragment extends Fragment implements View.OnClickListener{

	/**
	 * Maximum length of the formatted current number; number() drops a digit once that length is
	 * reached, e.g. "123456789" has 9 characters, so a tenth digit is ignored.
	 */
	private int validDegree = 9;
	private Button btn_1;
	private Button btn_2;
	private Button btn_3;
	private Button btn_4;
	private Button btn_5;
	private Button btn_6;
	private Button btn_7;
	private Button btn_8;
	private Button btn_9;
	private Button btn_0;
	private Button btn_00;
	private Button btn_add;
	private Button btn_sub;
	private Button btn_multi;
	private Button btn_div;
	private Button btn_equal;
	private Button btn_c;
	private Button btn_ac;
	private Button btn_dot;
	/**
	 * Raw expression using only the ASCII operators + - * / with no spaces or "="; every input
	 * method edits it and calclate parses it.
	 */
	private String formula = "";
	/**
	 * Set by equal() and reset by clear or clearAll; it is public, so other code can also change
	 * it directly.
	 */
	public boolean is_close = false;
	private Listener listener;
	private SharedPreferences preference;
	private Vibrator mVibrator;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		mVibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void setListener(Listener listener){
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calclate, container, false);
		
		btn_1 = (Button)v.findViewById(R.id.btn_1);
		btn_2 = (Button)v.findViewById(R.id.btn_2);
		btn_3 = (Button)v.findViewById(R.id.btn_3);
		btn_4 = (Button)v.findViewById(R.id.btn_4);
		btn_5 = (Button)v.findViewById(R.id.btn_5);
		btn_6 = (Button)v.findViewById(R.id.btn_6);
		btn_7 = (Button)v.findViewById(R.id.btn_7);
		btn_8 = (Button)v.findViewById(R.id.btn_8);
		btn_9 = (Button)v.findViewById(R.id.btn_9);
		btn_0 = (Button)v.findViewById(R.id.btn_0);
		btn_00 = (Button)v.findViewById(R.id.btn_00);
		btn_add = (Button)v.findViewById(R.id.btn_add);
		btn_sub = (Button)v.findViewById(R.id.btn_sub);
		btn_multi = (Button)v.findViewById(R.id.btn_multi);
		btn_div = (Button)v.findViewById(R.id.btn_div);
		btn_equal = (Button)v.findViewById(R.id.btn_equal);
		btn_c = (Button)v.findViewById(R.id.btn_c);
		btn_ac = (Button)v.findViewById(R.id.btn_ac);
		btn_dot = (Button)v.findViewById(R.id.btn_dot);
		
		
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_4.setOnClickListener(this);
		btn_5.setOnClickListener(this);
		btn_6.setOnClickListener(this);
		btn_7.setOnClickListener(this);
		btn_8.setOnClickListener(this);
		btn_9.setOnClickListener(this);
		btn_0.setOnClickListener(this);
		btn_00.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		btn_sub.setOnClickListener(this);
		btn_multi.setOnClickListener(this);
		btn_div.setOnClickListener(this);
		btn_equal.setOnClickListener(this);
		btn_c.setOnClickListener(this);
		btn_ac.setOnClickListener(this);
		btn_dot.setOnClickListener(this);
	
		return v;
	}


	@Override
	public void onClick(View view) {
		
		// The preference defaults to true, so every key vibrates for 25 ms unless the user turns
		// it off.
		if(preference.getBoolean("vibrate", true)){
			mVibrator.vibrate(25);

		}
		
		switch (view.getId()) {
			case R.id.btn_1:
				number(1);
				break;
			case R.id.btn_2:
				number(2);
				break;
			case R.id.btn_3:
				number(3);
				break;
			case R.id.btn_4:
				number(4);
				break;
			case R.id.btn_5:
				number(5);
				break;
			case R.id.btn_6:
				number(6);
				break;
			case R.id.btn_7:
				number(7);
				break;
			case R.id.btn_8:
				number(8);
				break;
			case R.id.btn_9:
				number(9);
				break;
			case R.id.btn_0:
				number(0);
				break;
			// The 00 key is two single-digit inputs, each checked on its own: with 8 characters
			// already entered, only the first zero is added.
			case R.id.btn_00:
				number(0);
				number(0);
				break;
			case R.id.btn_dot:
				dot();
				break;
			case R.id.btn_add:
				add();
				break;
			case R.id.btn_sub:
				sub();
				break;
			case R.id.btn_multi:
				multi();
				break;
			case R.id.btn_div:
				div();
				break;
			case R.id.btn_equal:
				equal();
				break;
			case R.id.btn_c:
				clear();
				break;
			case R.id.btn_ac:
				clearAll();
				break;
			default:				
				break;
		}
	}
	
	
	/**
	 * Only the returned text gets "="; the stored formula never holds it.
	 */
	public String getFormula(){
		return (is_close) ? formula + "=" : formula;
	}
	
	/**
	 * Reformats each numeric run with grouping and up to nine fractional digits, then spaces the
	 * operators and shows * as x, e.g. "1234.5*2" when closed gives "1,234.5 x 2 ="; a trailing
	 * point disappears, so "12." shows as "12".
	 */
	public String getFormatedFormula(){
		String formula = getFormula();
		DecimalFormat formatter = new DecimalFormat("###,###,###,###,###.#########");
		
		String pattern = "([0-9.]{1,})";
			
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(formula);
		
		// 数値ごとに位置を保ったまま置き換える
		StringBuffer buffer = new StringBuffer();
		while(m.find()){
			String from = m.group();
			String to;
			// A run with several dots such as "1.2.3", or a lone ".", can't be parsed and is kept as typed.
			try {
				to = formatter.format(Double.valueOf(from));
			}catch(NumberFormatException e){
				to = from;
			}
			// quoteReplacement stops appendReplacement from reading $ or \ in the text as group
			// references.
			m.appendReplacement(buffer, Matcher.quoteReplacement(to));
		}
		m.appendTail(buffer);
		formula = buffer.toString();
		
		// "-" is always an operator here, because the number pattern matches only digits and
		// points.
		formula = formula.replace("+", " + ");
		formula = formula.replace("-", " - ");
		formula = formula.replace("*", " x ");
		formula = formula.replace("/", " / ");
		formula = formula.replace("=", " =");

		return formula;
	}
	
	
	/**
	 * 直近に入力された数値のみ取り出す
	 * @return
	 */
	public Double getCurrentNumber(){
		String pattern = "([0-9.]{1,})";
		Double result = null;
		
		if(formula.equals("") || !isLastNumeric()){
			//空欄又は最後が数字でない場合は処理を終了
			return result;
		}
		
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(formula);
		String temp = null;
		
		// Each match overwrites temp, so it ends holding the last run, e.g. "12+3.5" gives "3.5".
		while(m.find()){
			temp = m.group();
		}

		try {
			// A run with more than one point, such as "1.2.3", fails to parse and gives null, so
			// number() appends without a length check.
			result = Double.valueOf(temp);
		}catch(NumberFormatException e){
			result = null;
		}
		
		return result;
	}
	
	public boolean isClose(){
		return is_close;
	}
	
	/**
	 * Parses the raw formula with the library's default rule and returns its double value, or null
	 * when parsing or evaluation throws anything.
	 */
	public Double calclate(){
		Double result;
		
		try {
			Rule rule = ExpRuleFactory.getDefaultRule();
			Expression exp = rule.parse(formula);
			result = exp.evalDouble();
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public void number(int num){
		// A digit after "=" discards the closed formula and starts a new calculation.
		if(is_close){
			clearAll();
		}
		
		/* 入力値のチェック */
		Double current_number = getCurrentNumber();
		if(current_number != null){
			// No grouping, so only digits and the point are counted, e.g. 12345678 formats to 8
			// characters and one more digit is still allowed.
			DecimalFormat formatter = new DecimalFormat("###############.#########");
			if(formatter.format(current_number).length() >= validDegree){
				return;
			}
		}
		
		formula += String.valueOf(num);
		onChangeFormula();
	}
	
	public void dot(){
		// After "=", a point is ignored rather than starting a new number.
		if(is_close){

		}else{
			formula += ".";
			onChangeFormula();
		}
	}	
	
	public void add(){
		// clear() only reopens a closed formula, so the operator extends it, e.g. "2+3=" then +
		// gives "2+3+"; sub, multi and div do the same.
		if(is_close){
			clear();
		}
		
		formula += "+";
		onChangeFormula();
	}
	

	public void sub(){
		if(is_close){
			clear();
		}
		formula += "-";
		onChangeFormula();	
	}
	

	public void multi(){
		if(is_close){
			clear();
		}
		formula += "*";
		onChangeFormula();	
	}	
	
	public void div(){
		if(is_close){
			clear();
		}
		formula += "/";
		onChangeFormula();	
	}

	
	public void equal(){
		// Only the first press closes the formula and fires onCloseFormula, after onChangeFormula
		// has run its check; further presses do nothing.
		if(is_close){

		}else{
			is_close = true;
			onChangeFormula();	
			if(listener != null){
				listener.onCloseFormula();
			}
		}
	}
	
	public void clear(){

		// On a closed formula this removes only the closed state and keeps the text; a single
		// character goes through clearAll; an empty formula returns without notifying.
		if(is_close){
			is_close = false;
			onChangeFormula();	
		}else if(formula.length() == 0){
			return;
		}else if(formula.length() == 1){
			clearAll();
		}else{
			formula = formula.substring(0, formula.length() - 1);
			onChangeFormula();
		}
	}
	
	public void clearAll(){
		// Resets both the text and the closed state and always notifies, even when already empty.
		formula = "";
		is_close = false;
		onChangeFormula();	
	}
	
	/**
	 * Evaluates only when the last character is a digit, since a trailing operator or point is
	 * unfinished input, not an error; onChangeFormula always fires before any onBuildError for the
	 * same keystroke.
	 */
	private void onChangeFormula(){
		if(listener != null){
			listener.onChangeFormula();
		}
		
		
		/** 式に誤りがないかチェック */
		if(listener != null){
			if(isLastNumeric()){
				Double result = calclate();
				if(result == null){
					listener.onBuildError();
				}
			}
		}
		
	}
	
	
	/**
	 * 式の最後の文字が数字かどうかチェックする
	 * @return
	 */
	public boolean isLastNumeric(){
		boolean result = false;
		
		if(formula.equals("")){
			result = false;
		}else{
			// Only the final character is tested; an empty formula counts as not numeric.
			String lastString = formula.substring(formula.length() - 1);
			String pattern = "^[0-9]{1}$";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(lastString);
			
			result = m.find();
		}
		return result;	
	}

	
	
	public interface Listener{
		//式が変更された時のリスナー
		public void onChangeFormula();
		//式の入力が終了された時のリスナー
		public void onCloseFormula();
		//式に入力ミスがある時のリスナー
		public void onBuildError();
	}
	
}
