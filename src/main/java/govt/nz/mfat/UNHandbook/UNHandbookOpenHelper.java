/*
 * Opens the SQLite database through ORMLite and creates a table for PageRow and one for Bookmark
 * on first open. It hands out one cached DAO per table, and these DAOs throw unchecked exceptions
 * in place of SQLException, so callers need no try blocks.
 */
package govt.nz.mfat.UNHandbook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import govt.nz.mfat.UNHandbook.model.Bookmark;
import govt.nz.mfat.UNHandbook.model.PageRow;

import java.sql.SQLException;

/**
 * The database of downloaded pages and of the user's bookmarks.
 */
public class UNHandbookOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "unhandbook.db";
    /**
     * Raising this number makes the next open run onUpgrade, which throws away every stored page
     * and bookmark.
     */
    private static final int DATABASE_VERSION = 1;

    private RuntimeExceptionDao<PageRow, Integer> mPageDao;
    private RuntimeExceptionDao<Bookmark, Integer> mBookmarkDao;

    public UNHandbookOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PageRow.class);
            TableUtils.createTable(connectionSource, Bookmark.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors from a missing table, so an upgrade also works on a
            // database that lacks one; onCreate then makes both tables afresh.
            TableUtils.dropTable(connectionSource, PageRow.class, true);
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public RuntimeExceptionDao<PageRow, Integer> getPageDao() {
        // Built on first use and reused after that, so every caller of this helper shares one DAO.
        if (mPageDao == null) {
            mPageDao = getRuntimeExceptionDao(PageRow.class);
        }
        return mPageDao;
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarkDao() {
        if (mBookmarkDao == null) {
            mBookmarkDao = getRuntimeExceptionDao(Bookmark.class);
        }
        return mBookmarkDao;
    }
}
