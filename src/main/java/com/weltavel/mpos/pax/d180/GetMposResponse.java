package com.weltavel.mpos.pax.d180;

/**
* نتایج حاصل از تراکنش پرداخت سرویس مستقیم، مایه شارژ و ... پس پردازش شده 
* is packed in string objects and returned to working program
*/

public class GetMposResponse {
	
	//اطلاعات رمز و ....
	public String ksn;
	
	//تاریخ معامله
	//Transaction date
	public String date;
	
	//ساعت معامله
	//Transaction time
	public String time;
	
	//رمز کارت
	//Encrypted password
	public String pinBlk;
	
	//اطلاعات رهگیری 
	public String data;
	
	//Displayed PAN
	public String maskPan;
	
	//مبلغ انعام یا هزینه سرویس
	public String tip;
	
	//مبلغ پرداختی
	public String amount;

	//شناسه قبض
	public String billID;
	
	//شناسه پرداخت
	public String payId;

	//شماره تلفن همراه برای شارژ
	public String topUpMobileNo;
	public GetMposResponse() {

	}


	public GetMposResponse(String ksn2, String date2, String Time, String pinBlk2, String data2, String maskPan2,
						   String tip2, String amount2) {
		this.ksn = ksn2;
		this.date = date2;
		this.time = Time;
		this.pinBlk = pinBlk2;
		this.data = data2;
		this.maskPan = maskPan2;
		this.tip = tip2;
		this.amount = amount2;

	}

	
	public void ResponseBalance(String ksn2, String date2, String Time, String pinBlk2, String data2, String maskPan2)
	{
		this.ksn = ksn2;
		this.date = date2;
		this.time = Time;
		this.pinBlk = pinBlk2;
		this.data = data2;
		this.maskPan = maskPan2;

	}

	public void ResponseBill(String ksn2, String date2, String Time, String pinBlk2, String data2, String maskPan2,
							 String BillID, String PayID, String Amount)
	{
		this.ksn = ksn2;
		this.date = date2;
		this.time = Time;
		this.pinBlk = pinBlk2;
		this.data = data2;
		this.maskPan = maskPan2;
		this.billID = BillID;
		this.payId = PayID;
		this.amount = Amount;

	}

	public void ResponseGOODSAndSERVICE(String ksn2, String date2, String Time, String pinBlk2, String data2, String maskPan2,
						   String Tip, String Amount)
	{
		this.ksn = ksn2;
		this.date = date2;
		this.time = Time;
		this.pinBlk = pinBlk2;
		this.data = data2;
		this.maskPan = maskPan2;
		this.tip = Tip;
		this.amount = Amount;

	}

	public void ResponseTopUP(String ksn2, String date2, String Time, String pinBlk2, String data2, String maskPan2,
						   String Amount, String MobileNo)
	{
		this.ksn = ksn2;
		this.date = date2;
		this.time = Time;
		this.pinBlk = pinBlk2;
		this.data = data2;
		this.maskPan = maskPan2;
		this.amount = Amount;
		this.topUpMobileNo = MobileNo;

	}

}
