/*
 * Converts a set of on-screen value-entry options between a typed object and the two key-value
 * containers used for navigation arguments, a Bundle and a SavedStateHandle. Up to three input
 * fields are described, each with its own hint, input type, line limit, starting value, optional
 * validator and result id, plus shared title, description, action and select-all flags. The
 * to-methods write each property under a key named after it, and the companion's from-methods read
 * the same keys back, filling in defaults for absent keys and throwing on missing or invalid ones.
 * Because writer and reader share the key strings, renaming a key on one side only makes that
 * property come back as its default.
 */
package de.norlevo.baseui.common.enter_value

import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

/**
 * resultId is the only property without a default, so it is the one key a caller must always
 * supply. The second and third field groups default to -1 for their result ids, an empty hint,
 * TYPE_CLASS_TEXT input, one line and an empty starting value, so one-field callers can leave them
 * out.
 */
data class EnterValueFragmentArgs(
    val resultId: Int,
    val title: String = "",
    val description: String? = null,
    val action: String? = null,
    val selectAll: Boolean = false,
    val hint: String = "",
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val maxLines: Int = 1,
    val value: String? = "",
    val validator: de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator? = null,
    val hint2: String = "",
    val inputType2: Int = InputType.TYPE_CLASS_TEXT,
    val maxLines2: Int = 1,
    val value2: String? = "",
    val validator2: de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator? = null,
    val resultId2: Int = -1,
    val hint3: String = "",
    val inputType3: Int = InputType.TYPE_CLASS_TEXT,
    val maxLines3: Int = 1,
    val value3: String? = "",
    val validator3: de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator? = null,
    val resultId3: Int = -1
) : NavArgs {
  /**
   * Writes each property under its own name, including nullable strings whose value is null, so
   * the key exists and fromBundle returns null instead of the absent-key default. Validator keys
   * are the exception, since their branches depend on the validator type.
   */
  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  fun toBundle(): Bundle {
    val result = Bundle()
    // A title of "" is stored as "" and read back as "". Only a stored null title makes fromBundle
    // throw.
    result.putString("title", this.title)
    result.putString("description", this.description)
    result.putString("action", this.action)
    result.putBoolean("selectAll", this.selectAll)
    result.putString("hint", this.hint)
    result.putInt("inputType", this.inputType)
    result.putInt("maxLines", this.maxLines)
    // value may be null here. fromBundle then finds the key with a null value and yields null
    // rather than the absent-key default "", so null survives a round trip.
    result.putString("value", this.value)
    // The test is on the declared ValueValidator type, not on the instance held. The same branch
    // is therefore taken for all three validators and for any object. If the type is neither
    // Parcelable nor Serializable, no validator key is written, and fromBundle sees it as absent
    // and returns null.
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      // A null validator casts to a null Parcelable, so the key is still stored, with a null
      // value.
      result.putParcelable("validator", this.validator as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.putSerializable("validator", this.validator as Serializable?)
    }
    // The order of put calls has no effect on reading, because every lookup is by key name.
    result.putInt("resultId", this.resultId)
    result.putString("hint2", this.hint2)
    result.putInt("inputType2", this.inputType2)
    result.putInt("maxLines2", this.maxLines2)
    result.putString("value2", this.value2)
    // Same type-based choice as the first validator, so this branch always matches the one taken
    // above.
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.putParcelable("validator2", this.validator2 as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.putSerializable("validator2", this.validator2 as Serializable?)
    }
    // The -1 default is written as a real int, so a reader cannot tell "not set" from an explicit
    // -1 except by its value.
    result.putInt("resultId2", this.resultId2)
    result.putString("hint3", this.hint3)
    result.putInt("inputType3", this.inputType3)
    result.putInt("maxLines3", this.maxLines3)
    result.putString("value3", this.value3)
    // Same type-based choice again, keeping all three validator keys stored, or all skipped,
    // together.
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.putParcelable("validator3", this.validator3 as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.putSerializable("validator3", this.validator3 as Serializable?)
    }
    result.putInt("resultId3", this.resultId3)
    return result
  }

  /**
   * Fills a SavedStateHandle with the same keys and values as toBundle, so fromSavedStateHandle
   * can read it back. Primitives are stored boxed, and nullable strings are stored even when null.
   */
  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("title", this.title)
    result.set("description", this.description)
    result.set("action", this.action)
    result.set("selectAll", this.selectAll)
    result.set("hint", this.hint)
    result.set("inputType", this.inputType)
    result.set("maxLines", this.maxLines)
    result.set("value", this.value)
    // The branch depends on the declared validator type, as in toBundle. When neither interface
    // applies, the validator keys are left out of the handle.
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator", this.validator as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator", this.validator as Serializable?)
    }
    // resultId is stored as a boxed Int. fromSavedStateHandle rejects it only if the stored value
    // is null.
    result.set("resultId", this.resultId)
    result.set("hint2", this.hint2)
    result.set("inputType2", this.inputType2)
    result.set("maxLines2", this.maxLines2)
    result.set("value2", this.value2)
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator2", this.validator2 as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator2", this.validator2 as Serializable?)
    }
    result.set("resultId2", this.resultId2)
    result.set("hint3", this.hint3)
    result.set("inputType3", this.inputType3)
    result.set("maxLines3", this.maxLines3)
    result.set("value3", this.value3)
    if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator3", this.validator3 as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
      result.set("validator3", this.validator3 as Serializable?)
    }
    result.set("resultId3", this.resultId3)
    return result
  }

  /**
   * Factory functions that rebuild the arguments from either container. Their default values match
   * the constructor defaults exactly.
   */
  public companion object {
    /**
     * Reads every key in declaration order and throws at the first failing one. For example, a
     * bundle with a null title and no resultId reports the title error, because the resultId check
     * comes later.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    @JvmStatic
    public fun fromBundle(bundle: Bundle): EnterValueFragmentArgs {
      // Sets this class's loader on the Bundle, so Parcelable or Serializable validator objects of
      // app classes can be unmarshalled when read.
      bundle.setClassLoader(EnterValueFragmentArgs::class.java.getClassLoader())
      var _title : String
      // Presence is checked before reading, so an absent title becomes "" while a stored null is
      // treated as an error.
      if (bundle.containsKey("title")) {
        val _arg : String?
        _arg = bundle.getString("title")
        if (_arg == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
        } else {
          _title = _arg
        }
      } else {
        _title = ""
      }
      var _description : String?
      if (bundle.containsKey("description")) {
        _description = bundle.getString("description")
      } else {
        _description = null
      }
      var _action : String?
      if (bundle.containsKey("action")) {
        _action = bundle.getString("action")
      } else {
        _action = null
      }
      var _selectAll : Boolean
      // getBoolean returns false when the stored value is null or not a Boolean. Here that is the
      // same as the absent default, so no error surfaces.
      if (bundle.containsKey("selectAll")) {
        _selectAll = bundle.getBoolean("selectAll")
      } else {
        _selectAll = false
      }
      var _hint : String
      if (bundle.containsKey("hint")) {
        val _arg : String?
        _arg = bundle.getString("hint")
        if (_arg == null) {
          throw IllegalArgumentException("Argument \"hint\" is marked as non-null but was passed a null value.")
        } else {
          _hint = _arg
        }
      } else {
        _hint = ""
      }
      var _inputType : Int
      // getInt returns 0 when the key holds null or a non-Int. With a String stored under
      // inputType, the result is 0, not TYPE_CLASS_TEXT.
      if (bundle.containsKey("inputType")) {
        _inputType = bundle.getInt("inputType")
      } else {
        _inputType = InputType.TYPE_CLASS_TEXT
      }
      var _maxLines : Int
      if (bundle.containsKey("maxLines")) {
        _maxLines = bundle.getInt("maxLines")
      } else {
        _maxLines = 1
      }
      var _value : String?
      if (bundle.containsKey("value")) {
        _value = bundle.getString("value")
      } else {
        _value = ""
      }
      var _validator : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
      if (bundle.containsKey("validator")) {
        // When ValueValidator is neither Parcelable nor Serializable, any bundle that contains
        // this key throws UnsupportedOperationException, even if the stored value is null.
        if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
            Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
          // bundle.get returns the raw stored object, and the cast turns a stored object of
          // another type into a ClassCastException.
          _validator =
              bundle.get("validator") as de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
        } else {
          throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        _validator = null
      }
      // resultId has no fallback. A bundle without it fails here after all earlier keys have been
      // read and checked.
      if (!bundle.containsKey("resultId")) {
        throw IllegalArgumentException("Required argument \"resultId\" is missing and does not have an android:defaultValue")
      } else {
        val _resultId : Int
        // A present but non-Int resultId reads as 0 through getInt, which fromSavedStateHandle
        // would instead reject only when null.
        _resultId = bundle.getInt("resultId")
        var _hint2 : String
        // The second group follows the same rules as the first: an absent hint becomes "", and a
        // stored null throws.
        if (bundle.containsKey("hint2")) {
          val _arg : String?
          _arg = bundle.getString("hint2")
          if (_arg == null) {
            throw IllegalArgumentException("Argument \"hint2\" is marked as non-null but was passed a null value.")
          } else {
            _hint2 = _arg
          }
        } else {
          _hint2 = ""
        }
        var _inputType2 : Int
        if (bundle.containsKey("inputType2")) {
          _inputType2 = bundle.getInt("inputType2")
        } else {
          _inputType2 = InputType.TYPE_CLASS_TEXT
        }
        var _maxLines2 : Int
        if (bundle.containsKey("maxLines2")) {
          _maxLines2 = bundle.getInt("maxLines2")
        } else {
          _maxLines2 = 1
        }
        var _value2 : String?
        if (bundle.containsKey("value2")) {
          _value2 = bundle.getString("value2")
        } else {
          _value2 = ""
        }
        var _validator2 : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
        if (bundle.containsKey("validator2")) {
          if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
              Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
            _validator2 =
                bundle.get("validator2") as de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
          } else {
            throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
          }
        } else {
          _validator2 = null
        }
        var _resultId2 : Int
        // When absent, resultId2 becomes -1, matching the constructor default. A stored non-Int
        // also reads as 0 here.
        if (bundle.containsKey("resultId2")) {
          _resultId2 = bundle.getInt("resultId2")
        } else {
          _resultId2 = -1
        }
        var _hint3 : String
        // The third group repeats the second group's rules key for key.
        if (bundle.containsKey("hint3")) {
          val _arg : String?
          _arg = bundle.getString("hint3")
          if (_arg == null) {
            throw IllegalArgumentException("Argument \"hint3\" is marked as non-null but was passed a null value.")
          } else {
            _hint3 = _arg
          }
        } else {
          _hint3 = ""
        }
        var _inputType3 : Int
        if (bundle.containsKey("inputType3")) {
          _inputType3 = bundle.getInt("inputType3")
        } else {
          _inputType3 = InputType.TYPE_CLASS_TEXT
        }
        var _maxLines3 : Int
        if (bundle.containsKey("maxLines3")) {
          _maxLines3 = bundle.getInt("maxLines3")
        } else {
          _maxLines3 = 1
        }
        var _value3 : String?
        if (bundle.containsKey("value3")) {
          _value3 = bundle.getString("value3")
        } else {
          _value3 = ""
        }
        var _validator3 : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
        if (bundle.containsKey("validator3")) {
          if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
              Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
            _validator3 =
                bundle.get("validator3") as de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
          } else {
            throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
          }
        } else {
          _validator3 = null
        }
        var _resultId3 : Int
        // When absent, resultId3 becomes -1. This is the last key read before the object is built.
        if (bundle.containsKey("resultId3")) {
          _resultId3 = bundle.getInt("resultId3")
        } else {
          _resultId3 = -1
        }
        // The arguments follow the constructor's order, with resultId first even though it is read
        // after title and the other first-group keys.
        return EnterValueFragmentArgs(_resultId, _title, _description, _action, _selectAll, _hint,
            _inputType, _maxLines, _value, _validator, _hint2, _inputType2, _maxLines2, _value2,
            _validator2, _resultId2, _hint3, _inputType3, _maxLines3, _value3, _validator3, _resultId3)
      }
    }

    /**
     * Mirrors fromBundle over a SavedStateHandle, with one difference. Boolean and Int keys that
     * are present but hold null throw IllegalArgumentException here, where the Bundle path would
     * quietly yield false or 0.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): EnterValueFragmentArgs {
      var _title : String
      // contains separates an absent key, which gives "", from one stored with null, which throws.
      if (savedStateHandle.contains("title")) {
        val _arg : String?
        _arg = savedStateHandle["title"]
        if (_arg == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value")
        } else {
          _title = _arg
        }
      } else {
        _title = ""
      }
      var _description : String?
      if (savedStateHandle.contains("description")) {
        _description = savedStateHandle["description"]
      } else {
        _description = null
      }
      var _action : String?
      if (savedStateHandle.contains("action")) {
        _action = savedStateHandle["action"]
      } else {
        _action = null
      }
      var _selectAll : Boolean
      if (savedStateHandle.contains("selectAll")) {
        // The value is read as a nullable Boolean first, so a stored null can be detected and
        // rejected instead of becoming false.
        val __selectAll : Boolean?
        __selectAll = savedStateHandle["selectAll"]
        if (__selectAll == null) {
          throw IllegalArgumentException("Argument \"selectAll\" of type boolean does not support null values")
        } else {
          _selectAll = __selectAll
        }
      } else {
        _selectAll = false
      }
      var _hint : String
      if (savedStateHandle.contains("hint")) {
        val _arg : String?
        _arg = savedStateHandle["hint"]
        if (_arg == null) {
          throw IllegalArgumentException("Argument \"hint\" is marked as non-null but was passed a null value")
        } else {
          _hint = _arg
        }
      } else {
        _hint = ""
      }
      var _inputType : Int
      if (savedStateHandle.contains("inputType")) {
        // The boxed Int read allows a null check. A null inputType throws rather than falling back
        // to TYPE_CLASS_TEXT.
        val __inputType : Int?
        __inputType = savedStateHandle["inputType"]
        if (__inputType == null) {
          throw IllegalArgumentException("Argument \"inputType\" of type integer does not support null values")
        } else {
          _inputType = __inputType
        }
      } else {
        _inputType = InputType.TYPE_CLASS_TEXT
      }
      var _maxLines : Int
      if (savedStateHandle.contains("maxLines")) {
        // A stored null maxLines throws, while an absent maxLines becomes 1.
        val __maxLines : Int?
        __maxLines = savedStateHandle["maxLines"]
        if (__maxLines == null) {
          throw IllegalArgumentException("Argument \"maxLines\" of type integer does not support null values")
        } else {
          _maxLines = __maxLines
        }
      } else {
        _maxLines = 1
      }
      var _value : String?
      if (savedStateHandle.contains("value")) {
        _value = savedStateHandle["value"]
      } else {
        _value = ""
      }
      var _validator : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
      if (savedStateHandle.contains("validator")) {
        // Depends on the declared ValueValidator type, so a present validator key either always
        // reads or always throws for a given build.
        if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
            Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
          // The handle's value is returned as stored, and a null here gives a null validator.
          _validator =
              savedStateHandle["validator"]
        } else {
          throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        _validator = null
      }
      // resultId must be present and non-null. These two checks give separate messages for a
      // missing key and a null value.
      if (!savedStateHandle.contains("resultId")) {
        throw IllegalArgumentException("Required argument \"resultId\" is missing and does not have an android:defaultValue")
      } else {
        val _resultId : Int?
        _resultId = savedStateHandle["resultId"]
        if (_resultId == null) {
          throw IllegalArgumentException("Argument \"resultId\" of type integer does not support null values")
        } else {
          // The second group is parsed only after resultId has passed both checks, so a bad
          // resultId is reported before any second-group problem.
          var _hint2 : String
          if (savedStateHandle.contains("hint2")) {
            val _arg : String?
            _arg = savedStateHandle["hint2"]
            if (_arg == null) {
              throw IllegalArgumentException("Argument \"hint2\" is marked as non-null but was passed a null value")
            } else {
              _hint2 = _arg
            }
          } else {
            _hint2 = ""
          }
          var _inputType2 : Int
          // As with inputType, a stored null throws, and only an absent key yields
          // TYPE_CLASS_TEXT.
          if (savedStateHandle.contains("inputType2")) {
            val __inputType2 : Int?
            __inputType2 = savedStateHandle["inputType2"]
            if (__inputType2 == null) {
              throw IllegalArgumentException("Argument \"inputType2\" of type integer does not support null values")
            } else {
              _inputType2 = __inputType2
            }
          } else {
            _inputType2 = InputType.TYPE_CLASS_TEXT
          }
          var _maxLines2 : Int
          if (savedStateHandle.contains("maxLines2")) {
            val __maxLines2 : Int?
            __maxLines2 = savedStateHandle["maxLines2"]
            if (__maxLines2 == null) {
              throw IllegalArgumentException("Argument \"maxLines2\" of type integer does not support null values")
            } else {
              _maxLines2 = __maxLines2
            }
          } else {
            _maxLines2 = 1
          }
          var _value2 : String?
          if (savedStateHandle.contains("value2")) {
            _value2 = savedStateHandle["value2"]
          } else {
            _value2 = ""
          }
          var _validator2 : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
          if (savedStateHandle.contains("validator2")) {
            if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
                Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
              _validator2 =
                  savedStateHandle["validator2"]
            } else {
              throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
            }
          } else {
            _validator2 = null
          }
          var _resultId2 : Int
          // A stored null resultId2 throws, and an absent one becomes -1.
          if (savedStateHandle.contains("resultId2")) {
            val __resultId2 : Int?
            __resultId2 = savedStateHandle["resultId2"]
            if (__resultId2 == null) {
              throw IllegalArgumentException("Argument \"resultId2\" of type integer does not support null values")
            } else {
              _resultId2 = __resultId2
            }
          } else {
            _resultId2 = -1
          }
          var _hint3 : String
          // The third group repeats the second group's rules, including the null checks on the
          // primitive keys.
          if (savedStateHandle.contains("hint3")) {
            val _arg : String?
            _arg = savedStateHandle["hint3"]
            if (_arg == null) {
              throw IllegalArgumentException("Argument \"hint3\" is marked as non-null but was passed a null value")
            } else {
              _hint3 = _arg
            }
          } else {
            _hint3 = ""
          }
          var _inputType3 : Int
          if (savedStateHandle.contains("inputType3")) {
            val __inputType3 : Int?
            __inputType3 = savedStateHandle["inputType3"]
            if (__inputType3 == null) {
              throw IllegalArgumentException("Argument \"inputType3\" of type integer does not support null values")
            } else {
              _inputType3 = __inputType3
            }
          } else {
            _inputType3 = InputType.TYPE_CLASS_TEXT
          }
          var _maxLines3 : Int
          // A stored null maxLines3 throws, and an absent one becomes 1.
          if (savedStateHandle.contains("maxLines3")) {
            val __maxLines3 : Int?
            __maxLines3 = savedStateHandle["maxLines3"]
            if (__maxLines3 == null) {
              throw IllegalArgumentException("Argument \"maxLines3\" of type integer does not support null values")
            } else {
              _maxLines3 = __maxLines3
            }
          } else {
            _maxLines3 = 1
          }
          var _value3 : String?
          if (savedStateHandle.contains("value3")) {
            _value3 = savedStateHandle["value3"]
          } else {
            _value3 = ""
          }
          var _validator3 : de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator?
          if (savedStateHandle.contains("validator3")) {
            if (Parcelable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java) ||
                Serializable::class.java.isAssignableFrom(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java)) {
              _validator3 =
                  savedStateHandle["validator3"]
            } else {
              throw UnsupportedOperationException(de.norlevo.baseui.common.enter_value.EnterValueFragment.ValueValidator::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
            }
          } else {
            _validator3 = null
          }
          var _resultId3 : Int
          // A stored null resultId3 throws, and an absent one becomes -1. This is the last check
          // before construction.
          if (savedStateHandle.contains("resultId3")) {
            val __resultId3 : Int?
            __resultId3 = savedStateHandle["resultId3"]
            if (__resultId3 == null) {
              throw IllegalArgumentException("Argument \"resultId3\" of type integer does not support null values")
            } else {
              _resultId3 = __resultId3
            }
          } else {
            _resultId3 = -1
          }
          // Same constructor order as in fromBundle, so both readers build the same object from
          // the same key contents, apart from the null-primitive cases noted above.
          return EnterValueFragmentArgs(_resultId, _title, _description, _action, _selectAll, _hint,
              _inputType, _maxLines, _value, _validator, _hint2, _inputType2, _maxLines2, _value2,
              _validator2, _resultId2, _hint3, _inputType3, _maxLines3, _value3, _validator3, _resultId3)
        }
      }
    }
  }
}
