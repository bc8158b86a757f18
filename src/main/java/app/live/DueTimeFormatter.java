/*
 * Turns a LiveSlot's status and times into badge data, a status line and credential labels. All
 * day arithmetic uses the fixed Asia/Shanghai zone and HH:mm clock times, so results do not depend
 * on the device's zone. parseInstant and dayDifference feed formatTimeOrDate and
 * formatRelativeDate, and describeStatus chooses between them.
 */
package app.live;

import app.util.EnumOrdinals;
import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


public abstract class DueTimeFormatter {
   public static final ZoneId zone = ZoneId.of("Asia/Shanghai");
   public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

   public static TripleInt resolveBadge(LiveSlot item, boolean useWarning) {
      boolean playable = ViewUtils.isPlayable(item);
      // Playable slots get one label with (3, 2) when useWarning is set and (1, 1) otherwise.
      // Other slots take their label and third value from the action ordinal: ordinals 1 to 4 map
      // to 4 to 7, and any other ordinal gets 3 with the ordinal-1 label.
      if (playable) {
         return useWarning ? new TripleInt(2131887272, 3, 2) : new TripleInt(2131887272, 1, 1);
      } else {
         int labelRes;
         switch (EnumOrdinals.ordinal(ViewUtils.scriptActionKind(item))) {
            case 1:
               labelRes = 2131887270;
               break;
            case 2:
               labelRes = 2131887271;
               break;
            case 3:
               labelRes = 2131887269;
               break;
            case 4:
               labelRes = 2131887273;
               break;
            default:
               labelRes = 2131887270;
         }

         switch (EnumOrdinals.ordinal(ViewUtils.scriptActionKind(item))) {
            case 1:
               return new TripleInt(labelRes, 2, 4);
            case 2:
               return new TripleInt(labelRes, 2, 5);
            case 3:
               return new TripleInt(labelRes, 2, 6);
            case 4:
               return new TripleInt(labelRes, 2, 7);
            default:
               return new TripleInt(labelRes, 2, 3);
         }
      }
   }

   public static String describeStatus(Context ctx, LiveSlot it, long now) {
      // A parseable scheduledAt wins over the status. An unparseable one falls through to the
      // status switch, where a null status is handled like an unknown one.
      if (it.scheduledAt != null) {
         String formatted = formatTimeOrDate(ctx, it.scheduledAt, now);
         if (formatted != null) {
            return ctx.getString(2131887379, formatted);
         }
      }

      String status = it.status != null ? it.status : "";
      switch (status) {
         case "ready_to_generate":
            return ctx.getString(2131887381);
         case "script_empty":
            return ctx.getString(2131887376, formatRelativeDate(ctx, it, now));
         case "generating":
            return ctx.getString(2131887378);
         case "candidate_pending":
            return ctx.getString(2131887374);
         case "materials_incomplete":
            return ctx.getString(2131887375, formatRelativeDate(ctx, it, now));
         case "playable":
            ZonedDateTime zdt = parseInstant(it.dueAt);
            // For "playable", a due day of today or later selects the first string. An earlier
            // day, or a missing or unparseable dueAt, gets the same string as the default case.
            if (zdt != null && dayDifference(zdt, now) <= 0L) {
               return ctx.getString(2131887377);
            }

            return ctx.getString(2131887380);
         default:
            return ctx.getString(2131887380);
      }
   }

   public static String formatTimeOrDate(Context ctx, String iso, long now) {
      ZonedDateTime zdt = parseInstant(iso);
      if (zdt == null) {
         return null;
      } else {
         // diff is today's day minus the slot's day. Example: today is epoch day 100. A slot on
         // day 99 gives 1 and the second format; day 100 or later gives 0 or less and the first
         // format; day 97 gives 3 and the month/day form.
         long diff = dayDifference(zdt, now);
         String time = zdt.format(timeFormat);
         if (diff <= 0L) {
            return ctx.getString(2131887301, time);
         } else if (diff == 1L) {
            return ctx.getString(2131887303, time);
         } else {
            return ctx.getString(2131887299, zdt.getMonthValue(), zdt.getDayOfMonth());
         }
      }
   }

   public static String formatRelativeDate(Context ctx, LiveSlot it, long now) {
      ZonedDateTime zdt = parseInstant(it.dueAt);
      if (zdt == null) {
         // A missing or unparseable dueAt yields an empty string, which callers insert into their
         // status text.
         return "";
      } else {
         long diff = dayDifference(zdt, now);
         if (diff <= 0L) {
            return ctx.getString(2131887300);
         } else if (diff == 1L) {
            return ctx.getString(2131887302);
         } else {
            return ctx.getString(2131887299, zdt.getMonthValue(), zdt.getDayOfMonth());
         }
      }
   }

   public static ZonedDateTime parseInstant(String value) {
      if (value != null && !value.trim().isEmpty()) {
         try {
            // Instant.parse needs an ISO-8601 instant, such as one ending in Z. Blank or
            // unparseable input yields null instead of an exception.
            return Instant.parse(value.trim()).atZone(zone);
         } catch (DateTimeParseException e) {
            return null;
         }
      } else {
         return null;
      }
   }

   public static long dayDifference(ZonedDateTime dateTime, long now) {
      LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
      // Both sides are calendar dates in the fixed zone: an instant at 17:30 UTC is 01:30 the next
      // day at UTC+8 and counts as that next day.
      return today.toEpochDay() - dateTime.toLocalDate().toEpochDay();
   }

   public static List buildLabels(Context ctx, LiveSlot it) {
      // There are no labels unless the primary credential exists and is scoped, and a blank scope
      // uses the fallback string. The second label is added only for the "dual" layout with a
      // scoped secondary credential, so the list holds one or two items.
      if (it.primaryCredential == null || !it.primaryCredential.scoped) {
         return Collections.emptyList();
      } else {
         ArrayList list = new ArrayList(2);
         String s = it.primaryCredential.scope != null ? it.primaryCredential.scope.trim() : "";
         list.add(new LabelFlag(s.isEmpty() ? ctx.getString(2131886936) : s, true));
         if ("dual".equals(it.layout) && it.secondaryCredential != null && it.secondaryCredential.scoped) {
            s = it.secondaryCredential.scope != null ? it.secondaryCredential.scope.trim() : "";
            list.add(new LabelFlag(s.isEmpty() ? ctx.getString(2131886936) : s, false));
            return list;
         } else {
            return list;
         }
      }
   }
}
