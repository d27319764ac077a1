/*
 * Creates and migrates the SQLite schema behind three tables: items, receipts and messages. On a
 * new database, SQLiteOpenHelper calls onCreate, which builds the current layout in one go from
 * the three create strings and then adds two indexes. On an older database, it calls onUpgrade
 * with the stored version, and the fall-through switch applies every later step in order until the
 * schema reaches version 30. A schema change therefore has three parts: edit the create string,
 * add a case at the end of the switch, and raise DATABASE_VERSION.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EetDbHelper extends SQLiteOpenHelper
{
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. Raising it to
	 * 31 calls onUpgrade with oldVersion 30. The switch has no case 30, so that upgrade falls into
	 * default and changes nothing until a matching case is added.
	 */
	public static final int    DATABASE_VERSION = 30;   // default ver. is 30
	/**
	 * File name the helper opens or creates in the app's database directory.
	 */
	public static final String DATABASE_NAME    = "eet.db";

	/**
	 * Line rows point at their receipt through parent_id, which step 3 filled from the old
	 * receipt_id column. Rows with parent_id 0 have type 1. The category_id, type, parent_id and
	 * item_id columns are NOT NULL with no default here, so every insert must supply them.
	 */
	private static final String SQL_CREATE_ENTRIES_ITEMS    = "CREATE TABLE items (" +
																														"_id           INTEGER PRIMARY KEY," +
																														"type          INTEGER NOT NULL, " +
																														"parent_id     INTEGER NOT NULL, " +
																														"item_id       INTEGER NOT NULL, " +
																														"category_id   INTEGER NOT NULL, " +
																														"code          TEXT, " +
																														"linkPlu       TEXT, " +
																														"name          TEXT, " +
																														"amount        REAL, " +
																														"price         REAL, " +
																														"price_excl_tax     REAL, " +
																														"price_eur          REAL, " +
																														"price_eur_excl_tax REAL, " +
																														"vat                REAL, " +
																														"is_special_tax_mode INTEGER DEFAULT 0, " +
																														"color         TEXT," +
																														"note          TEXT," +

																														"comment               TEXT, " +
																														"category              TEXT, " +
																														"unit                  TEXT, " +
																														"unit_amount           TEXT, " +
																														"item_type               TEXT," +
																														"reference_receipt_id    TEXT," +
																														"special_regulation      TEXT," +
																														"seller_id_type          TEXT," +
																														"seller_id               TEXT," +
																														"voucher_number          TEXT " +
																														")";

	/**
	 * One row per receipt. paid_by_0 to paid_by_6 split the total across payment slots. In this
	 * fresh layout printStatus is NOT NULL with no default, so inserts must always set it.
	 * seller_id is an INTEGER here, while items.seller_id is TEXT.
	 */
	private static final String SQL_CREATE_ENTRIES_RECEIPTS = "CREATE TABLE receipts (" +
																														"_id           INTEGER PRIMARY KEY," +
																														"type          INTEGER NOT NULL, " +
																														"datetime      INTEGER NOT NULL, " +
																														"number        TEXT, " +
																														"storno_number TEXT, " +
																														"is_canceled   INTEGER DEFAULT 0, " +
																														"sum           REAL, " +
																														"received_amount REAL, " +
																														"rounding      REAL, " +
																														"paid_by_0     REAL," +
																														"paid_by_1     REAL," +
																														"paid_by_2     REAL," +
																														"paid_by_3     REAL," +
																														"paid_by_4     REAL," +
																														"paid_by_5     REAL," +
																														"paid_by_6     REAL," +
																														"is_eur        INTEGER DEFAULT 0, " +
																														"exchange_rate REAL, " +
																														"dic           TEXT, " +
																														"bkp           TEXT, " +
																														"pkp           TEXT, " +
																														"fik           TEXT, " +
																														"shop_id       TEXT, " +
																														"device_id     TEXT, " +
																														"is_simplified_mode INTEGER DEFAULT 0, " +
																														"name          TEXT, " +

																														"comment        TEXT, " +
																														"note           TEXT, " +
																														"status         TEXT, " +
																														"printStatus    INTEGER NOT NULL, " +
																														"sending_count  INTEGER DEFAULT 0, " +
																														"okp            TEXT, " +
																														"invoice_number TEXT, " +
																														"paragon_number TEXT, " +
																														"issue_date     INTEGER DEFAULT 0, " +
																														"receipt_id     TEXT, " +
																														"customer_id    TEXT, " +
																														"customer_id_type TEXT, " +
																														"ico            TEXT, " +
																														"ic_dph         TEXT, " +
																														"basic_vat_amount    REAL, " +
																														"reduced_vat_amount  REAL, " +
																														"tax_base_basic      REAL, " +
																														"tax_base_reduced    REAL," +
																														"tax_free_amount    REAL," +
																														"location            TEXT," +
																														"company             TEXT," +
																														"shop                TEXT," +
																														"seller_id           INTEGER NOT NULL DEFAULT 0," +
																														"cash_register_type TEXT" +

						 																								")";

	/**
	 * Message queue rows: attempts counts tries, and last_error keeps the text of the most recent
	 * failure.
	 */
	private static final String SQL_CREATE_ENTRIES_MESSAGES = "CREATE TABLE messages (" +
																														"_id           INTEGER PRIMARY KEY," +
																														"created_at    INTEGER NOT NULL, "   +
																														"attempts      INTEGER DEFAULT 0, "  +
																														"src           TEXT, "               +
																														"dst           TEXT, "               +
																														"subject       TEXT, "               +
																														"body          TEXT, "               +
																														"last_error    TEXT " +
																														")";

	/**
	 * The database is not opened here. onCreate or onUpgrade runs on the first getWritableDatabase
	 * or getReadableDatabase call.
	 */
	public EetDbHelper( Context context)
	{
		super( context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate( SQLiteDatabase db)
	{
		// Tables must exist before the indexes below, because CREATE INDEX fails on a missing
		// table.
		db.execSQL( SQL_CREATE_ENTRIES_ITEMS);
		db.execSQL( SQL_CREATE_ENTRIES_RECEIPTS);
		db.execSQL( SQL_CREATE_ENTRIES_MESSAGES);

		// These index names must match the ones step 29 creates, so new and upgraded databases
		// share them.
		db.execSQL( "CREATE INDEX idx_items_parent_id ON items (parent_id)");
		db.execSQL( "CREATE INDEX idx_receipts_type_name ON receipts (type, name)");
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction. If any statement throws, every step rolls
	 * back and the stored version stays at oldVersion. For example, oldVersion 27 runs cases 27,
	 * 28 and 29: it adds category_id and comment to items, then creates both indexes.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// each step falls through to the next one, applying all later migrations
		switch (oldVersion)
		{
			// There is no case 0, because a database without a stored version goes through
			// onCreate instead.
			case 1:
				db.execSQL( "ALTER TABLE receipts ADD storno_number TEXT");
				db.execSQL( "ALTER TABLE receipts ADD comment       TEXT");
			case 2:
				db.execSQL( "ALTER TABLE receipts ADD dic TEXT");
				db.execSQL( "ALTER TABLE receipts ADD pkp TEXT");
			case 3:
				// The items table is rebuilt by copying instead of altering. The old receipt_id
				// and tax columns move into parent_id and vat, and item_id is set to 0 for every
				// row. code is not copied, so it stays NULL.
				db.execSQL( "ALTER TABLE items RENAME TO oldItems");
				db.execSQL( "CREATE TABLE items (_id INTEGER PRIMARY KEY,type INTEGER NOT NULL, parent_id INTEGER NOT NULL, item_id INTEGER NOT NULL, code TEXT, name TEXT, amount REAL, price REAL, vat REAL, color TEXT )");
				db.execSQL( "INSERT INTO items (_id,type,parent_id,item_id,name,amount,price,vat,color) SELECT _id,0,receipt_id,0,name,amount,price,tax,\"\" FROM oldItems");
				db.execSQL( "DROP TABLE oldItems;");
				// Rows not tied to a receipt, where parent_id is 0, are marked type 1 and all
				// others stay type 0.
				db.execSQL( "UPDATE items SET type=1 WHERE parent_id=0");
			case 4:
				db.execSQL( "ALTER TABLE items    ADD price_eur REAL");
				// payment_method exists only on upgraded databases. Step 11 reads it to fill the
				// new paid_by columns.
				db.execSQL( "ALTER TABLE receipts ADD payment_method INTEGER DEFAULT 0");
				db.execSQL( "ALTER TABLE receipts ADD is_eur INTEGER DEFAULT 0");
				db.execSQL( "ALTER TABLE receipts ADD exchange_rate REAL");
			// This first version of messages lacks last_error. Case 15 adds it.
			case 5:
				// last_error is added later in step 15
				db.execSQL( "CREATE TABLE messages (_id INTEGER PRIMARY KEY,created_at INTEGER NOT NULL, attempts INTEGER DEFAULT 0, src TEXT, dst TEXT, subject TEXT, body TEXT )");
			case 6:
				db.execSQL( "ALTER TABLE items    ADD is_special_tax_mode INTEGER DEFAULT 0");
				db.execSQL( "ALTER TABLE items    ADD price_excl_tax      REAL");
				db.execSQL( "ALTER TABLE items    ADD price_eur_excl_tax  REAL");
				db.execSQL( "ALTER TABLE receipts ADD shop_id             TEXT");
				db.execSQL( "ALTER TABLE receipts ADD device_id           TEXT");
				db.execSQL( "ALTER TABLE receipts ADD is_simplified_mode  INTEGER DEFAULT 0");
			case 7:
				db.execSQL( "ALTER TABLE receipts ADD received_amount     REAL");
			case 8:
				// SQLite needs a non-null default when ADD COLUMN uses NOT NULL. Existing rows get
				// type 0.
				db.execSQL( "ALTER TABLE receipts ADD type INTEGER NOT NULL DEFAULT 0");
			case 9:
				db.execSQL( "ALTER TABLE receipts ADD sending_count        INTEGER NOT NULL DEFAULT 0");
				db.execSQL( "ALTER TABLE receipts ADD okp                  TEXT");
				db.execSQL( "ALTER TABLE receipts ADD invoice_number       TEXT");
				db.execSQL( "ALTER TABLE receipts ADD paragon_number       TEXT");
				db.execSQL( "ALTER TABLE receipts ADD receipt_id           TEXT");
				db.execSQL( "ALTER TABLE receipts ADD customer_id          TEXT");
				db.execSQL( "ALTER TABLE receipts ADD customer_id_type     TEXT");
				db.execSQL( "ALTER TABLE receipts ADD ico                  TEXT");
				db.execSQL( "ALTER TABLE receipts ADD ic_dph               TEXT");
				db.execSQL( "ALTER TABLE receipts ADD basic_vat_amount     REAL");
				db.execSQL( "ALTER TABLE receipts ADD reduced_vat_amount   REAL");
				db.execSQL( "ALTER TABLE receipts ADD tax_base_basic       REAL");
				db.execSQL( "ALTER TABLE receipts ADD tax_base_reduced     REAL");
				db.execSQL( "ALTER TABLE receipts ADD tax_free_amount      REAL");
				db.execSQL( "ALTER TABLE receipts ADD location             TEXT");
			case 10:
				db.execSQL( "ALTER TABLE items    ADD item_type            TEXT");
				db.execSQL( "ALTER TABLE items    ADD reference_receipt_id TEXT");
				db.execSQL( "ALTER TABLE items    ADD special_regulation   TEXT");
				db.execSQL( "ALTER TABLE items    ADD seller_id_type       TEXT");
				db.execSQL( "ALTER TABLE items    ADD seller_id            TEXT");
				db.execSQL( "ALTER TABLE items    ADD voucher_number       TEXT");
			case 11:
				// Only slots 0 to 4 are added here. Slots 5 and 6 come in case 25.
				db.execSQL( "ALTER TABLE receipts ADD paid_by_0            REAL");
				db.execSQL( "ALTER TABLE receipts ADD paid_by_1            REAL");
				db.execSQL( "ALTER TABLE receipts ADD paid_by_2            REAL");
				db.execSQL( "ALTER TABLE receipts ADD paid_by_3            REAL");
				db.execSQL( "ALTER TABLE receipts ADD paid_by_4            REAL");
				// This copies the whole sum into the slot named by the old payment_method. For
				// example, a receipt with payment_method 1 and sum 250 gets paid_by_1 = 250 and
				// keeps paid_by_0 NULL. Any other payment_method leaves every slot NULL.
				db.execSQL( "UPDATE receipts SET paid_by_0=sum WHERE payment_method=0");
				db.execSQL( "UPDATE receipts SET paid_by_1=sum WHERE payment_method=1");
			case 12:
				// Existing receipts get issue_date 0, not a real date.
				db.execSQL( "ALTER TABLE receipts ADD issue_date               INTEGER NOT NULL DEFAULT 0");
			case 13:
				db.execSQL( "ALTER TABLE receipts ADD company              TEXT");
				db.execSQL( "ALTER TABLE receipts ADD shop                 TEXT");
				db.execSQL( "ALTER TABLE receipts ADD cash_register_type   TEXT");
			case 14:
				// This flips the sign of the total for type 17 receipts, so a sum of 120 becomes
				// -120. It runs once per database, because only files older than version 15 reach
				// this case.
				db.execSQL( "UPDATE receipts SET sum=-sum WHERE type=17");
			case 15:
				// This adds to the messages table created in case 5, so every upgraded database
				// gets the same column list as a new one.
				db.execSQL( "ALTER TABLE messages ADD last_error           TEXT");
			case 16:
				db.execSQL( "ALTER TABLE receipts ADD name                 TEXT");
				db.execSQL( "ALTER TABLE receipts ADD note                 TEXT");
				db.execSQL( "ALTER TABLE items    ADD note                 TEXT");
			case 17:
				// Existing receipts get printStatus 0 through the default.
				db.execSQL( "ALTER TABLE receipts ADD printStatus          INTEGER NOT NULL DEFAULT 0");
			case 18:
				db.execSQL( "ALTER TABLE items    ADD linkPlu              TEXT");
			case 19:
				db.execSQL( "ALTER TABLE receipts ADD rounding             REAL");
			case 20:
				db.execSQL( "ALTER TABLE items    ADD category             TEXT");
			case 21:
				db.execSQL( "ALTER TABLE items    ADD unit                 TEXT");
			case 22:
				db.execSQL( "ALTER TABLE items    ADD unit_amount              TEXT");
			case 23:
				db.execSQL( "ALTER TABLE receipts ADD is_canceled INTEGER DEFAULT 0");
			case 24:
				db.execSQL( "ALTER TABLE receipts ADD status                 TEXT");
			case 25:
				db.execSQL( "ALTER TABLE receipts ADD paid_by_5            REAL");
				db.execSQL( "ALTER TABLE receipts ADD paid_by_6            REAL");
			case 26:
				// Existing receipts get seller_id 0.
				db.execSQL( "ALTER TABLE receipts ADD seller_id  INTEGER NOT NULL DEFAULT 0");
			case 27:
				// Existing items get category_id 0.
				db.execSQL( "ALTER TABLE items    ADD category_id          INTEGER NOT NULL DEFAULT 0");
			case 28:
				db.execSQL( "ALTER TABLE items    ADD comment              TEXT");
			case 29:
				// CREATE INDEX fails if the name already exists. That cannot happen here, because
				// onCreate only builds these indexes for databases created at version 30, and such
				// databases never run this case.
				db.execSQL( "CREATE INDEX idx_items_parent_id ON items (parent_id)");
				db.execSQL( "CREATE INDEX idx_receipts_type_name ON receipts (type, name)");
				// This ends the chain. A new step goes in as a case after 29's statements, and
				// this break moves after the new step.
				break;
			// Versions with no case, such as a stored 30 after DATABASE_VERSION is raised, leave
			// the schema unchanged.
			default:
				break;
		}
	}
}
