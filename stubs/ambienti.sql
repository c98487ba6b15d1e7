-- Stand-in del database degli ambienti (DB2 for i): due ambienti con la loro SMTAB00F.
create schema AMB1;
create table AMB1.SMTAB00F (XTIPTB char(4), XCODTB char(1), XDATTB char(40));
insert into AMB1.SMTAB00F values ('01DV', 'D', '0000000001234567890');
create schema AMB2;
create table AMB2.SMTAB00F (XTIPTB char(4), XCODTB char(1), XDATTB char(40));
insert into AMB2.SMTAB00F values ('01DV', 'D', '0000000009876543210');
