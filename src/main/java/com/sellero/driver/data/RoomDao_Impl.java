package com.sellero.driver.data;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.sellero.driver.Converters;
import com.sellero.driver.dalladex.DallaDexApiKey;
import com.sellero.driver.entities.Assignment;
import com.sellero.driver.entities.Defect;
import com.sellero.driver.entities.DefectCode;
import com.sellero.driver.entities.Dvir;
import com.sellero.driver.entities.Message;
import com.sellero.driver.entities.Ssid;
import com.sellero.driver.entities.SubDefectCode;
import com.sellero.driver.entities.User;
import com.sellero.driver.entities.Vehicle;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * RoomDao's queries and inserts on the tables RoomDB_Impl creates. Date columns go through
 * Converters; User.vehicle, DefectCode.subDefectCodes and Dvir.defects have no column.
 */
@SuppressWarnings("unchecked")
public final class RoomDao_Impl extends RoomDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUser;

  private final EntityInsertionAdapter __insertionAdapterOfVehicle;

  private final EntityInsertionAdapter __insertionAdapterOfAssignment;

  private final EntityInsertionAdapter __insertionAdapterOfDallaDexApiKey;

  private final EntityInsertionAdapter __insertionAdapterOfDvir;

  private final EntityInsertionAdapter __insertionAdapterOfDefect;

  private final EntityInsertionAdapter __insertionAdapterOfDefectCode;

  private final EntityInsertionAdapter __insertionAdapterOfSubDefectCode;

  private final EntityInsertionAdapter __insertionAdapterOfMessage;

  private final EntityInsertionAdapter __insertionAdapterOfMessage_1;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllVehicles;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllVehicleAssignments;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDvirs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDefects;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSubCodes;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDefectCodes;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLmApiKey;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageIdByRefId;

  private final Converters __converters = new Converters();

  public RoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `User`(`id`,`firstName`,`lastName`,`phoneNumber`,`token`,`orgId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindLong(1, value.getId());
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastName());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        if (value.getToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getToken());
        }
        if (value.getOrgId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOrgId());
        }
      }
    };
    this.__insertionAdapterOfVehicle = new EntityInsertionAdapter<Vehicle>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Vehicle`(`id`,`label`,`vin`,`make`,`model`,`year`,`color`,`odometer`,`isDiagnostic`,`licenseState`,`licenseNumber`,`country`,`cameraSerial`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Vehicle value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabel());
        }
        if (value.getVin() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVin());
        }
        if (value.getMake() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMake());
        }
        if (value.getModel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getModel());
        }
        if (value.getYear() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getYear());
        }
        if (value.getColor() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getColor());
        }
        if (value.getOdometer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOdometer());
        }
        final int _tmp;
        _tmp = value.isDiagnostic() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        if (value.getLicenseState() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLicenseState());
        }
        if (value.getLicenseNumber() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLicenseNumber());
        }
        if (value.getCountry() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCountry());
        }
        if (value.getCameraSerial() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCameraSerial());
        }
      }
    };
    this.__insertionAdapterOfAssignment = new EntityInsertionAdapter<Assignment>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Assignment`(`date`,`isAssignment`,`vehicleLabel`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Assignment value) {
        final Long _tmp;
        _tmp = __converters.fromDate(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        final int _tmp_1;
        _tmp_1 = value.isAssignment() ? 1 : 0;
        stmt.bindLong(2, _tmp_1);
        if (value.getVehicleLabel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVehicleLabel());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__insertionAdapterOfDallaDexApiKey = new EntityInsertionAdapter<DallaDexApiKey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DallaDexApiKey`(`key`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DallaDexApiKey value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        stmt.bindLong(2, value.getId());
      }
    };
    this.__insertionAdapterOfDvir = new EntityInsertionAdapter<Dvir>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Dvir`(`id`,`vehicleId`,`createdBy`,`safe`,`pretrip`,`startDate`,`endDate`,`odometer`,`inspectionNotes`,`approvalNotes`,`approvedBy`,`approvedDate`,`trailer`,`shipment`,`trailerName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Dvir value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getVehicleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVehicleId());
        }
        if (value.getCreatedBy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedBy());
        }
        final int _tmp;
        _tmp = value.isSafe() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isPreTrip() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final Long _tmp_2;
        _tmp_2 = __converters.fromDate(value.getStartDate());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = __converters.fromDate(value.getEndDate());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        if (value.getOdometer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOdometer());
        }
        if (value.getInspectionNotes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getInspectionNotes());
        }
        if (value.getApprovalNotes() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getApprovalNotes());
        }
        if (value.getApprovedBy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getApprovedBy());
        }
        final Long _tmp_4;
        _tmp_4 = __converters.fromDate(value.getApprovedDate());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_4);
        }
        final int _tmp_5;
        _tmp_5 = value.isTrailer() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        if (value.getShipment() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getShipment());
        }
        if (value.getTrailerName() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTrailerName());
        }
      }
    };
    this.__insertionAdapterOfDefect = new EntityInsertionAdapter<Defect>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Defect`(`id`,`dvirId`,`defectCodeId`,`subDefectCodeId`,`defectName`,`subDefectName`,`isRepairApproved`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Defect value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getDvirId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDvirId());
        }
        if (value.getDefectCodeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDefectCodeId());
        }
        if (value.getSubDefectCodeId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSubDefectCodeId());
        }
        if (value.getDefectName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDefectName());
        }
        if (value.getSubDefectName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubDefectName());
        }
        final int _tmp;
        _tmp = value.isRepairApproved() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__insertionAdapterOfDefectCode = new EntityInsertionAdapter<DefectCode>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DefectCode`(`id`,`name`,`codeType`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DefectCode value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getCodeType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCodeType());
        }
      }
    };
    this.__insertionAdapterOfSubDefectCode = new EntityInsertionAdapter<SubDefectCode>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SubDefectCode`(`id`,`parentDefectCode`,`name`,`codeType`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubDefectCode value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getParentDefectCode());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getCodeType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCodeType());
        }
      }
    };
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Message`(`messageId`,`referenceId`,`message`,`from`,`to`,`createdDate`,`readDate`,`sent`,`couldNotSend`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        if (value.getMessageId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageId());
        }
        if (value.getReferenceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getReferenceId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessage());
        }
        if (value.getFrom() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFrom());
        }
        if (value.getTo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTo());
        }
        final Long _tmp;
        _tmp = __converters.fromDate(value.getCreatedDate());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.fromDate(value.getReadDate());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        final int _tmp_2;
        _tmp_2 = value.getSent() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getCouldNotSend() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
      }
    };
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Message`(`messageId`,`referenceId`,`message`,`from`,`to`,`createdDate`,`readDate`,`sent`,`couldNotSend`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        if (value.getMessageId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMessageId());
        }
        if (value.getReferenceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getReferenceId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessage());
        }
        if (value.getFrom() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFrom());
        }
        if (value.getTo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTo());
        }
        final Long _tmp;
        _tmp = __converters.fromDate(value.getCreatedDate());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __converters.fromDate(value.getReadDate());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        final int _tmp_2;
        _tmp_2 = value.getSent() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getCouldNotSend() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
      }
    };
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM User";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllVehicles = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Vehicle";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllVehicleAssignments = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Assignment";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDvirs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Dvir";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDefects = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Defect";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllSubCodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SubDefectCode";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllDefectCodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DefectCode";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Message";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllLmApiKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DallaDexApiKey";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMessageIdByRefId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Message SET messageId = ?, sent = ?, couldNotSend = ? WHERE referenceId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertUser(final User user) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertVehicle(final Vehicle vehicle) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfVehicle.insert(vehicle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertVehicleAssignment(final Assignment assignment) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssignment.insert(assignment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLmApiKey(final DallaDexApiKey lmApiKey) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDallaDexApiKey.insert(lmApiKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDvir(final Dvir dvir) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDvir.insert(dvir);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDefects(final List<Defect> defects) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDefect.insert(defects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDefectCodes(final List<DefectCode> defectCodes) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDefectCode.insert(defectCodes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertSubCodes(final List<SubDefectCode> subCodes) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubDefectCode.insert(subCodes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMessage(final Message message) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMessages(final List<Message> message) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllUsers() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUsers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUsers.release(_stmt);
    }
  }

  @Override
  public void deleteAllVehicles() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllVehicles.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllVehicles.release(_stmt);
    }
  }

  @Override
  public void deleteAllVehicleAssignments() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllVehicleAssignments.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllVehicleAssignments.release(_stmt);
    }
  }

  @Override
  public void deleteAllDvirs() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDvirs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDvirs.release(_stmt);
    }
  }

  @Override
  public void deleteAllDefects() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDefects.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDefects.release(_stmt);
    }
  }

  @Override
  public void deleteAllSubCodes() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSubCodes.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllSubCodes.release(_stmt);
    }
  }

  @Override
  public void deleteAllDefectCodes() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDefectCodes.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDefectCodes.release(_stmt);
    }
  }

  @Override
  public void deleteAllMessages() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessages.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllMessages.release(_stmt);
    }
  }

  @Override
  public void deleteAllLmApiKey() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLmApiKey.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllLmApiKey.release(_stmt);
    }
  }

  @Override
  public void updateMessageIdByRefId(final String referenceId, final String messageId, final boolean sent,
      final boolean couldNotSend) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageIdByRefId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (messageId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, messageId);
      }
      _argIndex = 2;
      final int _tmp;
      _tmp = sent ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 3;
      final int _tmp_1;
      _tmp_1 = couldNotSend ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp_1);
      _argIndex = 4;
      if (referenceId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, referenceId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMessageIdByRefId.release(_stmt);
    }
  }

  @Override
  public User selectUser() {
    final String _sql = "SELECT * FROM User LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phoneNumber");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfOrgId = _cursor.getColumnIndexOrThrow("orgId");
      final User _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final String _tmpOrgId;
        _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        _result = new User(_tmpId,_tmpFirstName,_tmpLastName,_tmpPhoneNumber,_tmpToken,_tmpOrgId,null);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Vehicle selectAssignedVehicle() {
    final String _sql = "SELECT * FROM Vehicle LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfVin = _cursor.getColumnIndexOrThrow("vin");
      final int _cursorIndexOfMake = _cursor.getColumnIndexOrThrow("make");
      final int _cursorIndexOfModel = _cursor.getColumnIndexOrThrow("model");
      final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("year");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfOdometer = _cursor.getColumnIndexOrThrow("odometer");
      final int _cursorIndexOfIsDiagnostic = _cursor.getColumnIndexOrThrow("isDiagnostic");
      final int _cursorIndexOfLicenseState = _cursor.getColumnIndexOrThrow("licenseState");
      final int _cursorIndexOfLicenseNumber = _cursor.getColumnIndexOrThrow("licenseNumber");
      final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
      final int _cursorIndexOfCameraSerial = _cursor.getColumnIndexOrThrow("cameraSerial");
      final Vehicle _result;
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final String _tmpVin;
        _tmpVin = _cursor.getString(_cursorIndexOfVin);
        final String _tmpMake;
        _tmpMake = _cursor.getString(_cursorIndexOfMake);
        final String _tmpModel;
        _tmpModel = _cursor.getString(_cursorIndexOfModel);
        final String _tmpYear;
        _tmpYear = _cursor.getString(_cursorIndexOfYear);
        final String _tmpColor;
        _tmpColor = _cursor.getString(_cursorIndexOfColor);
        final String _tmpOdometer;
        _tmpOdometer = _cursor.getString(_cursorIndexOfOdometer);
        final boolean _tmpIsDiagnostic;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDiagnostic);
        _tmpIsDiagnostic = _tmp != 0;
        final String _tmpLicenseState;
        _tmpLicenseState = _cursor.getString(_cursorIndexOfLicenseState);
        final String _tmpLicenseNumber;
        _tmpLicenseNumber = _cursor.getString(_cursorIndexOfLicenseNumber);
        final String _tmpCountry;
        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        final String _tmpCameraSerial;
        _tmpCameraSerial = _cursor.getString(_cursorIndexOfCameraSerial);
        _result = new Vehicle(_tmpId,_tmpLabel,_tmpVin,_tmpMake,_tmpModel,_tmpYear,_tmpColor,_tmpOdometer,_tmpIsDiagnostic,_tmpLicenseState,_tmpLicenseNumber,_tmpCountry,_tmpCameraSerial);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Assignment> selectVehicleAssignments() {
    final String _sql = "SELECT * FROM Assignment ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfIsAssignment = _cursor.getColumnIndexOrThrow("isAssignment");
      final int _cursorIndexOfVehicleLabel = _cursor.getColumnIndexOrThrow("vehicleLabel");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final List<Assignment> _result = new ArrayList<Assignment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = __converters.toDate(_tmp);
        final boolean _tmpIsAssignment;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsAssignment);
        _tmpIsAssignment = _tmp_1 != 0;
        final String _tmpVehicleLabel;
        _tmpVehicleLabel = _cursor.getString(_cursorIndexOfVehicleLabel);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Assignment _item = new Assignment(_tmpDate,_tmpIsAssignment,_tmpVehicleLabel,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Dvir> selectDvirs() {
    final String _sql = "SELECT * FROM Dvir";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVehicleId = _cursor.getColumnIndexOrThrow("vehicleId");
      final int _cursorIndexOfCreatedBy = _cursor.getColumnIndexOrThrow("createdBy");
      final int _cursorIndexOfSafe = _cursor.getColumnIndexOrThrow("safe");
      final int _cursorIndexOfPretrip = _cursor.getColumnIndexOrThrow("pretrip");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("endDate");
      final int _cursorIndexOfOdometer = _cursor.getColumnIndexOrThrow("odometer");
      final int _cursorIndexOfInspectionNotes = _cursor.getColumnIndexOrThrow("inspectionNotes");
      final int _cursorIndexOfApprovalNotes = _cursor.getColumnIndexOrThrow("approvalNotes");
      final int _cursorIndexOfApprovedBy = _cursor.getColumnIndexOrThrow("approvedBy");
      final int _cursorIndexOfApprovedDate = _cursor.getColumnIndexOrThrow("approvedDate");
      final int _cursorIndexOfTrailer = _cursor.getColumnIndexOrThrow("trailer");
      final int _cursorIndexOfShipment = _cursor.getColumnIndexOrThrow("shipment");
      final int _cursorIndexOfTrailerName = _cursor.getColumnIndexOrThrow("trailerName");
      final List<Dvir> _result = new ArrayList<Dvir>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Dvir _item = new Dvir();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpVehicleId;
        _tmpVehicleId = _cursor.getString(_cursorIndexOfVehicleId);
        _item.setVehicleId(_tmpVehicleId);
        final String _tmpCreatedBy;
        _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
        _item.setCreatedBy(_tmpCreatedBy);
        final boolean _tmpSafe;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSafe);
        _tmpSafe = _tmp != 0;
        _item.setSafe(_tmpSafe);
        final boolean _tmpPretrip;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPretrip);
        _tmpPretrip = _tmp_1 != 0;
        _item.setPreTrip(_tmpPretrip);
        final Date _tmpStartDate;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = __converters.toDate(_tmp_2);
        _item.setStartDate(_tmpStartDate);
        final Date _tmpEndDate;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEndDate = __converters.toDate(_tmp_3);
        _item.setEndDate(_tmpEndDate);
        final String _tmpOdometer;
        _tmpOdometer = _cursor.getString(_cursorIndexOfOdometer);
        _item.setOdometer(_tmpOdometer);
        final String _tmpInspectionNotes;
        _tmpInspectionNotes = _cursor.getString(_cursorIndexOfInspectionNotes);
        _item.setInspectionNotes(_tmpInspectionNotes);
        final String _tmpApprovalNotes;
        _tmpApprovalNotes = _cursor.getString(_cursorIndexOfApprovalNotes);
        _item.setApprovalNotes(_tmpApprovalNotes);
        final String _tmpApprovedBy;
        _tmpApprovedBy = _cursor.getString(_cursorIndexOfApprovedBy);
        _item.setApprovedBy(_tmpApprovedBy);
        final Date _tmpApprovedDate;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfApprovedDate)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfApprovedDate);
        }
        _tmpApprovedDate = __converters.toDate(_tmp_4);
        _item.setApprovedDate(_tmpApprovedDate);
        final boolean _tmpTrailer;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfTrailer);
        _tmpTrailer = _tmp_5 != 0;
        _item.setTrailer(_tmpTrailer);
        final String _tmpShipment;
        _tmpShipment = _cursor.getString(_cursorIndexOfShipment);
        _item.setShipment(_tmpShipment);
        final String _tmpTrailerName;
        _tmpTrailerName = _cursor.getString(_cursorIndexOfTrailerName);
        _item.setTrailerName(_tmpTrailerName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Ssid> selectSsids() {
    final String _sql = "SELECT * FROM Ssid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final List<Ssid> _result = new ArrayList<Ssid>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final Ssid _item = new Ssid(_tmpSsid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> selectMessages() {
    final String _sql = "SELECT * FROM Message ORDER BY createdDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfReferenceId = _cursor.getColumnIndexOrThrow("referenceId");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
      final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("createdDate");
      final int _cursorIndexOfReadDate = _cursor.getColumnIndexOrThrow("readDate");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
      final int _cursorIndexOfCouldNotSend = _cursor.getColumnIndexOrThrow("couldNotSend");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpMessageId;
        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        final String _tmpReferenceId;
        _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpFrom;
        _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
        final String _tmpTo;
        _tmpTo = _cursor.getString(_cursorIndexOfTo);
        final Date _tmpCreatedDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _tmpCreatedDate = __converters.toDate(_tmp);
        final Date _tmpReadDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfReadDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfReadDate);
        }
        _tmpReadDate = __converters.toDate(_tmp_1);
        final boolean _tmpSent;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_2 != 0;
        final boolean _tmpCouldNotSend;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCouldNotSend);
        _tmpCouldNotSend = _tmp_3 != 0;
        final Message _item = new Message(_tmpMessageId,_tmpReferenceId,_tmpMessage,_tmpFrom,_tmpTo,_tmpCreatedDate,_tmpReadDate,_tmpSent,_tmpCouldNotSend);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Defect> selectDefectsByDvir(final String dvirId) {
    final String _sql = "SELECT * FROM Defect WHERE dvirId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (dvirId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dvirId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDvirId = _cursor.getColumnIndexOrThrow("dvirId");
      final int _cursorIndexOfDefectCodeId = _cursor.getColumnIndexOrThrow("defectCodeId");
      final int _cursorIndexOfSubDefectCodeId = _cursor.getColumnIndexOrThrow("subDefectCodeId");
      final int _cursorIndexOfDefectName = _cursor.getColumnIndexOrThrow("defectName");
      final int _cursorIndexOfSubDefectName = _cursor.getColumnIndexOrThrow("subDefectName");
      final int _cursorIndexOfIsRepairApproved = _cursor.getColumnIndexOrThrow("isRepairApproved");
      final List<Defect> _result = new ArrayList<Defect>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDvirId;
        _tmpDvirId = _cursor.getString(_cursorIndexOfDvirId);
        final String _tmpDefectCodeId;
        _tmpDefectCodeId = _cursor.getString(_cursorIndexOfDefectCodeId);
        final String _tmpSubDefectCodeId;
        _tmpSubDefectCodeId = _cursor.getString(_cursorIndexOfSubDefectCodeId);
        final String _tmpDefectName;
        _tmpDefectName = _cursor.getString(_cursorIndexOfDefectName);
        final String _tmpSubDefectName;
        _tmpSubDefectName = _cursor.getString(_cursorIndexOfSubDefectName);
        final boolean _tmpIsRepairApproved;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRepairApproved);
        _tmpIsRepairApproved = _tmp != 0;
        final Defect _item = new Defect(_tmpId,_tmpDvirId,_tmpDefectCodeId,_tmpSubDefectCodeId,_tmpDefectName,_tmpSubDefectName,_tmpIsRepairApproved);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DallaDexApiKey selectLmApiKey() {
    final String _sql = "SELECT * FROM DallaDexApiKey LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final DallaDexApiKey _result;
      if(_cursor.moveToFirst()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result = new DallaDexApiKey(_tmpKey,_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
