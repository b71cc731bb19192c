INSERT INTO todo_statuses (status_id, status_code, status_name, description) VALUES
    (1, 'IN_PROGRESS', 'In Progress', 'Work on the task has started'),
    (2, 'COMPLETED', 'Completed', 'The task is done'),
    (3, 'PENDING', 'Pending', 'The task waits for something'),
    (4, 'ON_HOLD', 'On Hold', 'The task is paused'),
    (5, 'CANCELLED', 'Cancelled', 'The task will not be done'),
    (6, 'DELETED', 'Deleted', 'The task was deleted'),
    (7, 'CREATED', 'Created', 'A new task in the backlog')
ON CONFLICT (status_id) DO NOTHING;
