/*
 * Maps Task DTOs to and from TaskRow records. Writing copies the id, title, creation time,
 * optional start, due and completion times, and the completion percentage. Reading returns a Task
 * with only the title.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.TaskRow;
import com.company.office365.groups.gate.model.Task;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TaskConverter extends AbstractConverter<Task, TaskRow> {
    @Override
    protected Converter<TaskRow, Task> row2dto() {
        return new Converter<TaskRow, Task>() {
            @Override
            public Task convert(TaskRow row) {
                final Task dto = new Task();
                dto.setTitle(row.getTitle());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Task, TaskRow> dto2row() {
        return new Converter<Task, TaskRow>() {
            @Override
            public TaskRow convert(Task dto) {
                final TaskRow row = new TaskRow();
                row.setExternalId(dto.getId());
                // Title passes through CommonUtils.valueOrEmpty, while created is converted with
                // no null check.
                row.setTitle(CommonUtils.valueOrEmpty(dto.getTitle()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                // Start, due and completed times are each optional. A null leaves the matching row
                // field unset instead of being converted, so a task with no due date keeps due
                // unset.
                if (Objects.nonNull(dto.getStartDateTime()))
                    row.setStart(DatetimeUtils.getDateTimeZone(dto.getStartDateTime()));
                if (Objects.nonNull(dto.getDueDateTime()))
                    row.setDue(DatetimeUtils.getDateTimeZone(dto.getDueDateTime()));
                if (Objects.nonNull(dto.getCompletedDateTime()))
                    row.setCompleted(DatetimeUtils.getDateTimeZone(dto.getCompletedDateTime()));
                // Percent complete is copied as is, with no range check here.
                row.setPercentComplete(dto.getPercentComplete());
                return row;
            }
        };
    }
}
