/*
 * Keeps users, cafes and coupons in a local SQLite database through SQLiteOpenHelper, with methods
 * to add rows, read them back as text, update flags and seed or clear sample data. The helper
 * builds the three tables on first open and inserts one owner user with id 1. The 0/1 columns auth
 * and used decide which list method returns a row. The Authenticate and UseCoupon methods flip
 * them to 1. Readers format rows as brace-wrapped key:value text, and list readers join those
 * pieces with no separator. Most methods get the shared database from the helper, do one query or
 * write, then close it so the next call reopens it.
 */
package com.example.databasehandlerlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler  extends SQLiteOpenHelper {

    /**
     * Version passed to the helper; while it stays 1, an existing database file is opened as is
     * and onUpgrade is never invoked.
     */
    private static final int DATABASE_VERSION    = 1;
    /**
     * File name of the database; every instance of this class opens the same file, so all methods
     * share one set of tables.
     */
    private static final String DATABASE_NAME    = "cafeniwa";

    public DatabaseHandler(Context context){
        // No cursor factory is given, so default cursors are used; the file is only opened or
        // created on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not exist yet; later edits here do not reach an
     * existing file unless DATABASE_VERSION is raised.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        //CREATE TABLE
        String create_user_table     = "CREATE TABLE Users (" + "id INTEGER PRIMARY KEY, uid TEXT, name TEXT, role TEXT, auth INTEGER);";
        // The id columns are INTEGER PRIMARY KEY, so SQLite assigns them when omitted;
        // Cafes.user_id and Coupons.cafe_id point at other tables only by convention, with no
        // foreign key declared.
        String create_cafe_table     = "CREATE TABLE Cafes (" + "id INTEGER PRIMARY KEY, name TEXT, url TEXT, count INTEGER, " + "user_id INTEGER, auth INTEGER, image_number INTEGER, color TEXT, " + "object_number INTEGER, block_number INTEGER);";
        String create_coupon_table   = "CREATE TABLE Coupons (" + "id INTEGER PRIMARY KEY, name TEXT, level INTEGER, cafe_id INTEGER, used INTEGER);";

        // The tables must exist before the owner row below is inserted into Users.
        db.execSQL(create_user_table);
        db.execSQL(create_cafe_table);
        db.execSQL(create_coupon_table);

        //自分のユーザ情報挿入
        ContentValues owner = new ContentValues();
        // The owner is pinned to id 1, which DeleteDataBase uses to spare this row and the seeded
        // cafes use as their user_id; the string "1" for auth is stored as integer 1 through the
        // column's INTEGER affinity.
        owner.put("id",1);
        owner.put("uid", "owner-no-uid");
        owner.put("name", "owner");
        owner.put("role", "owner");
        owner.put("auth", "1");
        db.insert("Users", null, owner);
    }


    /**
     * Left empty, so raising DATABASE_VERSION would run this and keep the old schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){ }

    /**
     * No id is supplied, so SQLite gives the row one more than the largest id; on a fresh database
     * holding only the owner, the first friend gets id 2. The auth 0 keeps the row in
     * getUnAuthFriends until AuthenticateFriend runs. uid is not checked for duplicates.
     */
    public void addFriend(String uid, String name){
        SQLiteDatabase db     = this.getWritableDatabase();
        ContentValues values  = new ContentValues();

        values.put("name",name);
        values.put("uid",uid);
        values.put("role","friend");
        values.put("auth", 0);

        //insert row
        db.insert("Users",null, values);
        // The next method call gets a reopened database from the helper.
        db.close(); //close database connection
    }

    /**
     * The caller chooses auth: 0 lists the cafe in getUnAuthCafes, 1 in getCafes for the given
     * user_id; user_id is not checked against Users.
     */
    public void addCafe(String name, String url, int count, int user_id, int auth, int image_number, String color, int object_number, int block_number){

        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("name",name);
        values.put("url",url);
        values.put("count",count);
        values.put("user_id",user_id);
        values.put("auth",auth);
        values.put("image_number",image_number);
        values.put("color",color);
        values.put("object_number",object_number);
        values.put("block_number",block_number);



        //insert row
        db.insert("Cafes",null, values);
        db.close(); //close database connection
    }

    /**
     * Every new coupon starts with used 0; cafe_id is stored without checking that the cafe
     * exists.
     */
    public void addCoupon(String name, int level, int cafe_id){

        SQLiteDatabase db     = this.getWritableDatabase();
        ContentValues values  = new ContentValues();

        values.put("name",name);
        values.put("level",level);
        values.put("cafe_id",cafe_id);
        values.put("used",0);

        //insert row
        db.insert("Coupons",null, values);
        db.close(); //close database connection
    }

    /**
     * Returns an empty string when no row has this id; values are not quoted. On a fresh database,
     * getUser(1) gives "{id:1,uid:owner-no-uid,name:owner,role:owner,auth:1}".
     */
    public String getUser(int id){
        //getting database reference

        SQLiteDatabase db = this.getReadableDatabase();

        String user = "";
        //query
        Cursor cursor = db.query("Users",new String[] {"id","uid", "name", "role", "auth"}, "id is ?" ,new String[] {Integer.toString(id)},null,null,null);

        // The count check keeps moveToFirst and getString from running on an empty result; id is
        // the primary key, so at most one row matches.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            user = "{id:"+cursor.getString(0)+",uid:"+cursor.getString(1)+",name:"+cursor.getString(2)+",role:"+cursor.getString(3)+",auth:"+cursor.getString(4)+"}";
        }

        cursor.close();
        db.close();

        return user;

    }

    /**
     * Same pattern as getUser over the ten Cafes columns, in projection order; an unknown id
     * yields an empty string.
     */
    public String getCafe(int id){
        //getting database reference

        SQLiteDatabase db = this.getReadableDatabase();

        String cafe = "";
        //query
        Cursor cursor = db.query("Cafes",new String[] {"id","name","url","count","user_id","auth","image_number","color","object_number","block_number"}, "id is ?" ,new String[] {Integer.toString(id)},null,null,null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cafe = "{id:"+cursor.getString(0)+",name:"+cursor.getString(1)+",url:"+cursor.getString(2)+",count:"+cursor.getString(3)+",user_id:"+cursor.getString(4)+",auth:"+cursor.getString(5)+",image_number:"+cursor.getString(6)+",color:"+cursor.getString(7)+",object_number:"+cursor.getString(8)+",block_number:"+cursor.getString(9)+"}";
        }

        cursor.close();
        db.close();

        return cafe;
    }

    /**
     * Same pattern for one coupon; used reads back as 0 or 1.
     */
    public String getCoupon(int id){
        //getting database reference
        SQLiteDatabase db = this.getReadableDatabase();

        String coupon = "";
        //query
        Cursor cursor = db.query("Coupons",new String[] {"id","name","level","cafe_id","used"}, "id is ?" ,new String[] {Integer.toString(id)},null,null,null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            coupon = "{id:"+cursor.getString(0)+",name:"+cursor.getString(1)+",level:"+cursor.getString(2)+",cafe_id:"+cursor.getString(3)+",used:"+cursor.getString(4)+"}";
        }
        cursor.close();
        db.close();
        return coupon;

    }

    /**
     * Collects friends whose auth is 0. The owner is excluded because its role is not "friend".
     * Two matches yield "{id:4,...}{id:5,...}" with nothing between them, and no match gives "".
     */
    public String getUnAuthFriends() {
        //read database
        SQLiteDatabase db = this.getReadableDatabase();
        String user_list = "";

        Cursor cursor = db.query("Users", new String[]{"id", "uid", "name", "role", "auth"}, "role is ? and auth is ?", new String[]{"friend", "0"}, null, null, null);
        // moveToFirst returns false on an empty cursor, so the loop never reads a missing row.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String user = "{id:" + cursor.getString(0) + ",uid:" + cursor.getString(1) + ",name:" + cursor.getString(2) + ",role:" + cursor.getString(3) + ",auth:" + cursor.getString(4) + "}";
                user_list = user_list + user;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return user_list;
    }

    /**
     * Filters only on auth 0, so cafes of any user_id are included.
     */
    public String getUnAuthCafes() {
        //read database
        SQLiteDatabase db = this.getReadableDatabase();
        String cafe_list = "";

        Cursor cursor = db.query("Cafes", new String[]{"id", "name", "url", "count", "user_id", "auth", "image_number", "color", "object_number", "block_number"}, "auth is ?", new String[]{"0"}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String cafe = "{id:" + cursor.getString(0) + ",name:" + cursor.getString(1) + ",url:" + cursor.getString(2) + ",count:" + cursor.getString(3) + ",user_id:" + cursor.getString(4) + ",auth:" + cursor.getString(5) + ",image_number:" + cursor.getString(6) + ",color:" + cursor.getString(7) + ",object_number:" + cursor.getString(8) + ",block_number:" + cursor.getString(9) + "}";
                cafe_list = cafe_list + cafe;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return cafe_list;
    }

    /**
     * Returns friends with auth 1; right after CreateDataBase on a fresh database these are alice
     * and bob.
     */
    public String getFriends() {
        //read database
        SQLiteDatabase db = this.getReadableDatabase();
        String user_list = "";

        Cursor cursor = db.query("Users", new String[]{"id", "uid", "name", "role", "auth"}, "role is ? and auth is ?", new String[]{"friend", "1"}, null, null, null);

        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String user = "{id:" + cursor.getString(0) + ",uid:" + cursor.getString(1) + ",name:" + cursor.getString(2) + ",role:" + cursor.getString(3) + ",auth:" + cursor.getString(4) + "}";
                user_list = user_list + user;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return user_list;
    }

    /**
     * Needs both a matching user_id and auth 1. After seeding, getCafes(1) returns geek cafe and
     * Jcafe but not the third cafe, whose user_id is 0 and auth 0.
     */
    public String getCafes(int user_id){
        //read database
        SQLiteDatabase db = this.getReadableDatabase();
        String cafe_list = "";

        // The bound arguments are text, but comparing them with INTEGER-affinity columns converts
        // them to numbers, so "1" matches stored 1.
        Cursor cursor = db.query("Cafes",new String[] {"id","name","url","count","user_id","auth","image_number","color","object_number","block_number"}, "user_id is ? and auth is ?" ,new String[] {Integer.toString(user_id),"1"},null,null,null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String cafe = "{id:" + cursor.getString(0) + ",name:" + cursor.getString(1) + ",url:" + cursor.getString(2) + ",count:" + cursor.getString(3) + ",user_id:" + cursor.getString(4) + ",auth:" + cursor.getString(5) + ",image_number:" + cursor.getString(6) + ",color:" + cursor.getString(7) + ",object_number:" + cursor.getString(8) + ",block_number:" + cursor.getString(9) + "}";
                cafe_list = cafe_list + cafe;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return cafe_list;

    }

    /**
     * Returns every coupon of the cafe whether used or not; callers read the used field to tell
     * them apart.
     */
    public String getCoupons(int cafe_id) {
        //read database
        SQLiteDatabase db = this.getReadableDatabase();
        String coupon_list = "";

        Cursor cursor = db.query("Coupons", new String[]{"id", "name", "level", "cafe_id", "used"}, "cafe_id is ?", new String[]{Integer.toString(cafe_id)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                String coupon = "{id:" + cursor.getString(0) + ",name:" + cursor.getString(1) + ",level:" + cursor.getString(2) + ",cafe_id:" + cursor.getString(3) + ",used:" + cursor.getString(4) + "}";
                coupon_list = coupon_list + coupon;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return coupon_list;
    }


    /**
     * Sets auth to 1 and overwrites color and object_number in one update, moving the cafe from
     * getUnAuthCafes into getCafes for its own user_id. An unknown id updates zero rows without
     * error.
     */
    public void AuthenticateCafe(int id, String color, int object_number){

        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("auth", 1);
        values.put("color", color);
        values.put("object_number", object_number);

        db.update("Cafes", values, "id is ?", new String[] {Integer.toString(id)});

        db.close();

    }

    /**
     * Sets auth to 1 on the row with this id whatever its role, so it moves from getUnAuthFriends
     * to getFriends when it is a friend.
     */
    public void AuthenticateFriend(int id){

        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("auth", 1);

        db.update("Users", values, "id is ?", new String[] {Integer.toString(id)});

        db.close();

    }

    /**
     * Changes only block_number; an unknown id leaves the table unchanged.
     */
    public void MoveCafe(int id, int block_number){
        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("block_number", block_number);

        db.update("Cafes", values, "id is ?", new String[] {Integer.toString(id)});

        db.close();
    }

    /**
     * Sets used to 1 without reading it first, so repeated calls leave the coupon in the same
     * state.
     */
    public void UseCoupon(int coupon_id){

        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("used", 1);

        db.update("Coupons", values, "id is ?", new String[] {Integer.toString(coupon_id)});

        db.close();
    }

    /**
     * Renames the user with this id; passing 1 renames the owner.
     */
    public void EditProfile(int user_id, String user_name) {
        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues values    = new ContentValues();

        values.put("name",user_name);

        db.update("Users",  values, "id is ?", new String[] {Integer.toString(user_id)});

        db.close();

    }

    /**
     * Matches uid among all users, the owner included. It returns null when nothing matches,
     * unlike getUser, which returns an empty string, so callers must check for null. With
     * duplicate uids, only the first row is formatted.
     */
    public String SearchFriend(String uid){
        String user = "";

        //getting database reference
        SQLiteDatabase db = this.getReadableDatabase();

         //query
        Cursor cursor = db.query("Users",new String[] {"id","uid", "name", "role", "auth"}, "uid is ?" ,new String[] {uid},null,null,null);

        if( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            user = "{id:"+cursor.getString(0)+",uid:"+cursor.getString(1)+",name:"+cursor.getString(2)+",role:"+cursor.getString(3)+",auth:"+cursor.getString(4)+"}";
        }else{
            user = null;
        }

        cursor.close();
        return user;

    }

    /**
     * Seeds sample data: seven friends, of which alice and bob have auth 1 and carol through grace
     * auth 0, plus three cafes with three coupons each. Nothing here checks for earlier seeds, so
     * each call appends another full set.
     */
    public void CreateDataBase(){

        //getting database reference
        SQLiteDatabase db       = this.getWritableDatabase();
        ContentValues friend1   = new ContentValues();

        friend1.put("name","alice");
        friend1.put("uid","alice-no-uid");
        friend1.put("role", "friend");
        friend1.put("auth", 1);

        db.insert("Users",null, friend1);

        ContentValues friend2   = new ContentValues();

        friend2.put("name","bob");
        friend2.put("uid", "bob-no-uid");
        friend2.put("role", "friend");
        friend2.put("auth", 1);

        db.insert("Users",null, friend2);

        ContentValues friend3   = new ContentValues();

        friend3.put("name","carol");
        friend3.put("uid", "carol-no-uid");
        friend3.put("role", "friend");
        friend3.put("auth", 0);

        db.insert("Users",null, friend3);

        ContentValues friend4   = new ContentValues();

        friend4.put("name","dave");
        friend4.put("uid", "dave-no-uid");
        friend4.put("role", "friend");
        friend4.put("auth", 0);

        db.insert("Users",null, friend4);

        ContentValues friend5   = new ContentValues();

        friend5.put("name","erin");
        friend5.put("uid", "erin-no-uid");
        friend5.put("role","friend");
        friend5.put("auth", 0);

        db.insert("Users",null, friend5);

        ContentValues friend6   = new ContentValues();

        friend6.put("name","frank");
        friend6.put("uid", "frank-no-uid");
        friend6.put("role", "friend");
        friend6.put("auth", 0);

        db.insert("Users",null, friend6);

        ContentValues friend7   = new ContentValues();

        friend7.put("name","grace");
        friend7.put("uid", "grace-no-uid");
        friend7.put("role","friend");
        friend7.put("auth", 0);

        db.insert("Users",null, friend7);

        //Cafe table
        ContentValues cafe1     = new ContentValues();

        cafe1.put("name","geek cafe");
        cafe1.put("url","http://cafe-a.example");
        cafe1.put("count",5);
        cafe1.put("user_id",1);
        cafe1.put("auth",1);
        cafe1.put("image_number",0);
        cafe1.put("color","color");
        cafe1.put("object_number",0);
        cafe1.put("block_number",4);

        db.insert("Cafes",null, cafe1);

        // Cafe ids are assigned by SQLite, so each is read back by name to link the coupons; once
        // earlier seeded copies exist, the first row the query yields is used.
        Cursor rescafe1     = db.query("Cafes",new String[] {"id"}, "name is ?" ,new String[] {"geek cafe"},null,null,null);

        rescafe1.moveToFirst();
        int cafe1_id = Integer.parseInt(rescafe1.getString(0));
        rescafe1.close();

        ContentValues cafe2     = new ContentValues();

        cafe2.put("name","Jcafe");
        cafe2.put("url","http://cafe-b.example");
        cafe2.put("count",2);
        cafe2.put("user_id",1);
        cafe2.put("auth",1);
        cafe2.put("image_number",0);
        cafe2.put("color","color");
        cafe2.put("object_number",0);
        cafe2.put("block_number",8);

        db.insert("Cafes",null, cafe2);

        Cursor rescafe2     = db.query("Cafes",new String[] {"id"}, "name is ?" ,new String[] {"Jcafe"},null,null,null);

        rescafe2.moveToFirst();
        int cafe2_id = Integer.parseInt(rescafe2.getString(0));
        rescafe2.close();

        ContentValues cafe3     = new ContentValues();

        cafe3.put("name","きらめき");
        cafe3.put("url","http://cafe-c.example");
        cafe3.put("count",1);
        // user_id 0 and auth 0 put this cafe only in getUnAuthCafes; even after AuthenticateCafe,
        // getCafes(1) skips it because its user_id is still 0.
        cafe3.put("user_id",0);
        cafe3.put("auth",0);
        cafe3.put("image_number",0);
        cafe3.put("color","color");
        cafe3.put("object_number",0);
        cafe3.put("block_number",8);

        db.insert("Cafes",null, cafe3);

        // The third cafe is found by url instead of name, with the same first-row choice as above.
        Cursor rescafe3     = db.query("Cafes",new String[] {"id"}, "url is ?" ,new String[] {"http://cafe-c.example"},null,null,null);

        rescafe3.moveToFirst();
        int cafe3_id = Integer.parseInt(rescafe3.getString(0));
        rescafe3.close();

        //Coupon
        ContentValues coupon11   = new ContentValues();

        coupon11.put("name", "ドリンク10%オフ");
        coupon11.put("level", 2);
        coupon11.put("cafe_id", cafe1_id);
        // This one coupon is seeded as already used; every other seeded coupon starts unused.
        coupon11.put("used", 1);

        db.insert("Coupons",null, coupon11);

        ContentValues coupon12   = new ContentValues();

        coupon12.put("name", "ドリンク20%オフ");
        coupon12.put("level", 5);
        coupon12.put("cafe_id", cafe1_id);
        coupon12.put("used", 0);

        db.insert("Coupons",null, coupon12);

        ContentValues coupon13   = new ContentValues();

        coupon13.put("name", "ドリンク1杯無料");
        coupon13.put("level", 10);
        coupon13.put("cafe_id", cafe1_id);
        coupon13.put("used", 0);

        db.insert("Coupons",null, coupon13);

        ContentValues coupon21   = new ContentValues();

        coupon21.put("name", "ドリンク1杯無料");
        coupon21.put("level", 2);
        coupon21.put("cafe_id", cafe2_id);
        coupon21.put("used", 0);

        db.insert("Coupons",null, coupon21);

        ContentValues coupon22   = new ContentValues();

        coupon22.put("name", "ケーキ10%オフ");
        coupon22.put("level", 5);
        coupon22.put("cafe_id", cafe2_id);
        coupon22.put("used", 0);

        db.insert("Coupons",null, coupon22);

        ContentValues coupon23   = new ContentValues();

        coupon23.put("name", "ケーキ20%オフ");
        coupon23.put("level", 10);
        coupon23.put("cafe_id", cafe2_id);
        coupon23.put("used", 0);

        db.insert("Coupons",null, coupon23);

        ContentValues coupon31   = new ContentValues();

        coupon31.put("name", "ドリンク5%オフ");
        coupon31.put("level", 2);
        coupon31.put("cafe_id", cafe3_id);
        coupon31.put("used", 0);

        db.insert("Coupons",null, coupon31);

        ContentValues coupon32   = new ContentValues();

        coupon32.put("name", "ドリンク10%オフ");
        coupon32.put("level", 5);
        coupon32.put("cafe_id", cafe3_id);
        coupon32.put("used", 0);

        db.insert("Coupons",null, coupon32);

        ContentValues coupon33   = new ContentValues();

        coupon33.put("name", "ドリンク20%オフ");
        coupon33.put("level", 10);
        coupon33.put("cafe_id", cafe3_id);
        coupon33.put("used", 0);

        db.insert("Coupons",null, coupon33);

    }

    /**
     * Removes every user except id 1 and empties Cafes and Coupons, leaving the tables and the
     * owner row for later calls.
     */
    public void DeleteDataBase() {
        SQLiteDatabase db       = this.getWritableDatabase();

        // "is not" with "1" selects every user whose id differs from the owner's; the loop below
        // deletes each by its id.
        Cursor resusers     = db.query("Users",new String[] {"id"}, "id is not ?" ,new String[] {Integer.toString(1)},null,null,null);

        // The count check keeps moveToFirst and getString from running when only the owner
        // remains.
        if (resusers.getCount() > 0){
            resusers.moveToFirst();

            do {
                String sid = resusers.getString(0);

                db.delete("Users", "id is ?", new String[]{sid});

            } while (resusers.moveToNext());

        }
        resusers.close();

        // A null where clause deletes every row in the table.
        db.delete("Cafes",null, null);
        db.delete("Coupons",null, null);

    }
}
