-- The rows a new server database needs before anyone logs in (the server creates the tables):
-- permissions 1-40, the role "Администратор" (id 1) holding them, a watcher, the server administrator admin/admin and the watcher's operator operator/operator.
INSERT INTO roles_permission (id, name) SELECT g, 'Право ' || g FROM generate_series(1, 40) g ON CONFLICT DO NOTHING;
INSERT INTO roles (id, name, updated) VALUES (1, 'Администратор', now()) ON CONFLICT DO NOTHING;
INSERT INTO roles_link (id_role, id_permission) SELECT 1, g FROM generate_series(1, 40) g ON CONFLICT DO NOTHING;
INSERT INTO watchers (id, watcher_name, timezone, passport_birth, passport_date, updated)
    VALUES (1, 'Охрана', 'Europe/Moscow', now(), now(), now()) ON CONFLICT DO NOTHING;
INSERT INTO users (id, id_watcher, login, password, fio, timezone, updated, last_arm_activity) VALUES
    (1, -1, 'admin', md5('admin'), 'Администратор сервера', 'Europe/Moscow', now(), 'epoch'),
    (2, 1, 'operator', md5('operator'), 'Оператор', 'Europe/Moscow', now(), 'epoch') ON CONFLICT DO NOTHING;
INSERT INTO roles_user (id_role, id_user) VALUES (1, 1), (1, 2) ON CONFLICT DO NOTHING;
SELECT setval('roles_permission_id_seq', 40), setval('roles_id_seq', 1), setval('watchers_id_seq', 1), setval('users_id_seq', 2);
